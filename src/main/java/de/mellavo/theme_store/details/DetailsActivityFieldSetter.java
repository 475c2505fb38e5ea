/*
 * Static setters that assign each dependency straight onto a DetailsActivity field, one setter per
 * field, so an injector can fill the activity after it exists rather than through its constructor.
 * The fields must be visible within this package because they are written directly. No setter
 * checks for null, so a null argument simply becomes the field's value.
 */
package de.mellavo.theme_store.details;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import de.mellavo.theme_store.ViewModelFactory;
import de.mellavo.theme_store.billing.InAppBillingInteractor;
import de.mellavo.theme_store.store.FirebaseAuthInteractor;
import de.mellavo.preferences.GeneralPreferences;

public final class DetailsActivityFieldSetter {
  /**
   * Each setter overwrites the previous value, so calling one twice leaves the later argument in
   * place.
   */
  public static void injectFirebaseAuthInteractor(DetailsActivity instance,
      FirebaseAuthInteractor firebaseAuthInteractor) {
    instance.firebaseAuthInteractor = firebaseAuthInteractor;
  }

  public static void injectAnalytics(DetailsActivity instance, FirebaseAnalytics analytics) {
    instance.firebaseAnalytics = analytics;
  }

  public static void injectAuth(DetailsActivity instance, FirebaseAuth auth) {
    instance.firebaseAuth = auth;
  }

  public static void injectInAppBillingInteractor(DetailsActivity instance, InAppBillingInteractor inAppBillingInteractor) {
    instance.inAppBillingInteractor = inAppBillingInteractor;
  }

  public static void injectGeneralPreferences(DetailsActivity instance,
      GeneralPreferences generalPreferences) {
    instance.generalPreferences = generalPreferences;
  }

  public static void injectViewModelFactory(DetailsActivity instance,
      ViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectInteractor(DetailsActivity instance, DetailsInteractor interactor) {
    instance.interactor = interactor;
  }

  public static void injectGson(DetailsActivity instance, Gson gson) {
    instance.gson = gson;
  }
}
