# Age mortality model of the automatic treatment (StandSimulation.killTrees through the R server):
# get_mort_ei/bu/ki(age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140) give the probability that a
# tree of that age, diameter class (mm) and mean diameter dg (mm) survives the next `years` years at
# groundwater depth gw (cm below ground), reference depth gw_ref (cm), groundwater soil group bg_gwd
# ("sand" or another) and field capacity nfk140 (mm); groundwater sinking below its reference
# shortens the trees' lives. Weibull survival models (survreg) fitted to made-up rows
# of trees' ages at death, not to observed data. Run in this folder: Rscript Mort_alle_BA.R
library(survival)
set.seed(16)
mort_rows <- function(life) {
  n <- 80
  x <- data.frame(rd = runif(n, 0.5, 1.5), sink = runif(n, 0, 300), nfk140 = runif(n, 30, 200),
                  sand = rbinom(n, 1, 0.5))
  t <- life * exp(0.3 * (x$rd - 1) - 0.01 * x$sink + 0.001 * (x$nfk140 - 100) - 0.1 * x$sand) *
    rweibull(n, shape = 4)
  x$age <- pmin(t, 220)
  x$dead <- as.numeric(t < 220)
  x
}
mort_fit <- function(life) {
  f <- survreg(Surv(age, dead) ~ rd + sink + nfk140 + sand, data = mort_rows(life), dist = "weibull")
  f$y <- NULL; f$linear.predictors <- NULL
  f
}
mort_ei <- mort_fit(260)
mort_bu <- mort_fit(210)
mort_ki <- mort_fit(180)
mort_surv <- function(fit, age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140) {
  x <- data.frame(rd = min(max(d_class / dg, 0.5), 1.5), sink = min(max(gw - gw_ref, 0), 300),
                  nfk140 = min(max(nfk140, 30), 200), sand = as.numeric(bg_gwd == "sand"))
  lp <- predict(fit, newdata = x, type = "lp")
  cumhaz <- function(t) (t / exp(lp))^(1 / fit$scale)
  as.numeric(exp(cumhaz(age) - cumhaz(age + years)))
}
get_mort_ei <- function(age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140)
  mort_surv(mort_ei, age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140)
get_mort_bu <- function(age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140)
  mort_surv(mort_bu, age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140)
get_mort_ki <- function(age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140)
  mort_surv(mort_ki, age, years, d_class, dg, gw, gw_ref, bg_gwd, nfk140)
save(mort_ei, mort_bu, mort_ki, mort_surv, get_mort_ei, get_mort_bu, get_mort_ki, file = "Mort_alle_BA.RData")
