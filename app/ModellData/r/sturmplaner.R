# Made-up storm damage models for Simulation > Sturmschaden (Grid) (Storm.StormRisk): fitted on
# invented rows, not a published model. Run in this folder (Rscript sturmplaner.R); it writes
# sturmplaner.RData with fill_data, sturm.choose.k170_all and sturm_sto.choose.k170_FI.
library(mgcv)

# the predictors: species group, dbh (cm), height (m), the four topex sums, GK3 position and
# waterlogging group, as the columns of a new frame (one row a value) in place of data
fill_data <- function(bagr, bhd, h, t1, t2, t3, t4, x, y, wg, data) {
  data.frame(BAGRG = factor(bagr, levels = c("BUEI", "ALHALN", "FI", "TADGL", "KILAE")),
             BHD99 = bhd, H99 = h, sum_TOPEX1000_22_19 = t1, sum_TOPEX1000_1_4 = t2,
             sum_TOPEX1000_14_27 = t3, sum_TOPEX1000_9_32 = t4, RW = x, HW = y,
             WAS_Grupp = factor(wg, levels = c("Grundwassereinfluss", "Anicht_vernaessend",
                                               "nicht_oder_wenig_vernaessend", "vernaessend")))
}

set.seed(170)
n <- 120
bhd <- runif(n, 10, 70)
d <- fill_data(rep(c("BUEI", "ALHALN", "FI", "TADGL", "KILAE"), length.out = n), bhd,
               8 + 0.45 * bhd + rnorm(n, 0, 2), runif(n, -300, 300), runif(n, -300, 300),
               runif(n, -300, 300), runif(n, -300, 300), 3.46E6, 5.38E6,
               rep(c("Grundwassereinfluss", "Anicht_vernaessend", "nicht_oder_wenig_vernaessend",
                     "vernaessend"), each = 5, length.out = n), NULL)
lp <- -5 + 0.15 * d$H99 - 0.004 * d$sum_TOPEX1000_22_19 + c(0, 0.3, 1, 0.5, 0.2)[d$BAGRG] +
  c(0.4, -0.2, 0, 0.6)[d$WAS_Grupp]
d$sturm <- rbinom(n, 1, plogis(lp))

sturm.choose.k170_all <- gam(sturm ~ BAGRG + WAS_Grupp + s(H99, k = 4) + BHD99 + sum_TOPEX1000_22_19 +
  sum_TOPEX1000_1_4 + sum_TOPEX1000_14_27 + sum_TOPEX1000_9_32, family = binomial, data = d)
fi <- d[d$BAGRG == "FI", ]
fi$fit.sturm.choose.k170 <- predict(sturm.choose.k170_all, newdata = fi, type = "link")
sturm_sto.choose.k170_FI <- glm(sturm ~ fit.sturm.choose.k170 + WAS_Grupp, family = binomial, data = fi)

# predict needs neither the rows nor the fitted values
for (v in c("model", "y", "fitted.values", "linear.predictors", "residuals", "prior.weights", "weights",
            "working.weights", "offset", "hat", "data", "effects")) {
  sturm.choose.k170_all[[v]] <- NULL
  sturm_sto.choose.k170_FI[[v]] <- NULL
}
sturm_sto.choose.k170_FI$qr$qr <- NULL
save(fill_data, sturm.choose.k170_all, sturm_sto.choose.k170_FI, file = "sturmplaner.RData")
