# Site-index correction model (TeldaNo.SICorrectorP through the R server): get_h100_ei/bu/fi/dgl/ki
# (relief_class, nutrients, ndep, temp, nFK140, cwb, lon, lat) give the top height h100 (m) at age
# 100 of oak, beech, spruce, Douglas fir and pine from nutrient level (1 poor .. 5 rich), nitrogen
# deposition ndep (kg/ha/a), temperature sum of the vegetation period temp (°C d), field capacity
# nFK140 (mm) and climatic water balance cwb (mm). Additive models (mgcv::gam) fitted to made-up
# rows, not to observed data; relief_class, lon and lat are taken and not used. Inputs outside the
# rows' ranges count as their nearest bound. Run in this folder: Rscript sicorr.R
library(mgcv)
set.seed(17)
n <- 60
si_rows <- data.frame(nutrients = sample(1:5, n, TRUE), ndep = runif(n, 5, 40), temp = runif(n, 1500, 3500),
                      nFK140 = runif(n, 30, 250), cwb = runif(n, -300, 300))
si_fit <- function(h) {
  d <- si_rows
  d$h100 <- h + 1.5 * (d$nutrients - 3) + 0.08 * (d$ndep - 20) - 4 * ((d$temp - 2600) / 800)^2 +
    0.02 * (d$nFK140 - 120) + 0.005 * d$cwb + rnorm(n, 0, 1)
  f <- gam(h100 ~ s(temp, k = 4) + nutrients + ndep + nFK140 + cwb, data = d)
  f$model <- NULL; f$y <- NULL; f$fitted.values <- NULL; f$residuals <- NULL; f$linear.predictors <- NULL
  f$prior.weights <- NULL; f$weights <- NULL; f$working.weights <- NULL; f$offset <- NULL
  f
}
si_ei <- si_fit(28); si_bu <- si_fit(32); si_fi <- si_fit(36); si_dgl <- si_fit(40); si_ki <- si_fit(28)
si_h100 <- function(fit, nutrients, ndep, temp, nFK140, cwb) {
  r <- function(x, v) min(max(x, si_range[1, v]), si_range[2, v])
  x <- data.frame(nutrients = r(nutrients, "nutrients"), ndep = r(ndep, "ndep"), temp = r(temp, "temp"),
                  nFK140 = r(nFK140, "nFK140"), cwb = r(cwb, "cwb"))
  as.numeric(predict(fit, newdata = x))
}
get_h100_ei <- function(relief_class, nutrients, ndep, temp, nFK140, cwb, lon, lat)
  si_h100(si_ei, nutrients, ndep, temp, nFK140, cwb)
get_h100_bu <- function(relief_class, nutrients, ndep, temp, nFK140, cwb, lon, lat)
  si_h100(si_bu, nutrients, ndep, temp, nFK140, cwb)
get_h100_fi <- function(relief_class, nutrients, ndep, temp, nFK140, cwb, lon, lat)
  si_h100(si_fi, nutrients, ndep, temp, nFK140, cwb)
get_h100_dgl <- function(relief_class, nutrients, ndep, temp, nFK140, cwb, lon, lat)
  si_h100(si_dgl, nutrients, ndep, temp, nFK140, cwb)
get_h100_ki <- function(relief_class, nutrients, ndep, temp, nFK140, cwb, lon, lat)
  si_h100(si_ki, nutrients, ndep, temp, nFK140, cwb)
si_range <- sapply(si_rows, range)
save(si_ei, si_bu, si_fi, si_dgl, si_ki, si_range, si_h100, get_h100_ei, get_h100_bu, get_h100_fi, get_h100_dgl,
     get_h100_ki, file = "sicorr.RData")
