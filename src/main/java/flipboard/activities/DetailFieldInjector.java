/*
 * Assigns the supplied AdsRepository directly to a DetailActivity's adsRepository field.
 */
package flipboard.activities;

import app.ads.AdsRepository;

public final class DetailFieldInjector {
  public static void injectField(DetailActivity instance, AdsRepository adsRepositoryParam) {
    instance.adsRepository = adsRepositoryParam;
  }
}
