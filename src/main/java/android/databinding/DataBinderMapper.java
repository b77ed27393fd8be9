/*
 * Maps layout resource ids and layout tag strings to the generated binding class for each
 * data-bound layout, and maps binding variable ids back to their names. A layout id, such as the
 * one getLayoutId returns for a tag like "layout/activity_main_0", selects the bind call in
 * getDataBinder. convertBrIdToString reads the name table in InnerBrLookup, whose positions line
 * up with the constants in BR.
 */
package android.databinding;

import android.view.View;

import com.misalio.R;

class DataBinderMapper {
  final static int TARGET_MIN_SDK = 21;
  public DataBinderMapper() {
  }
  /**
   * Passes the view and component to the bind method of the class matching layoutId and returns
   * that binding. Any id not in the switch, including 0 from a failed getLayoutId lookup, returns
   * null.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    switch(layoutId) {
        case  R.layout.activity_bluetooth_log:
            return com.misalio.databinding.ActivityBluetoothLogBinding.bind(view, bindingComponent);
        case  R.layout.activity_forgot_password:
            return com.misalio.databinding.ActivityForgotPasswordBinding.bind(view, bindingComponent);
        case  R.layout.activity_invite:
            return com.misalio.databinding.ActivityInviteBinding.bind(view, bindingComponent);
        case  R.layout.activity_login:
            return com.misalio.databinding.ActivityLoginBinding.bind(view, bindingComponent);
        case  R.layout.activity_login_or_register:
            return com.misalio.databinding.ActivityLoginOrRegisterBinding.bind(view, bindingComponent);
        case  R.layout.activity_main:
            return com.misalio.databinding.ActivityMainBinding.bind(view, bindingComponent);
        case  R.layout.activity_register:
            return com.misalio.databinding.ActivityRegisterBinding.bind(view, bindingComponent);
        case  R.layout.activity_settings:
            return com.misalio.databinding.ActivitySettingsBinding.bind(view, bindingComponent);
        case  R.layout.activity_splash:
            return com.misalio.databinding.ActivitySplashBinding.bind(view, bindingComponent);
        case  R.layout.dialog_progress:
            return com.misalio.databinding.DialogProgressBinding.bind(view, bindingComponent);
        case  R.layout.dialog_show_progress:
            return com.misalio.databinding.DialogShowProgressBinding.bind(view, bindingComponent);
        case  R.layout.partial_invite:
            return com.misalio.databinding.PartialInviteBinding.bind(view, bindingComponent);
        case  R.layout.partial_partner:
            return com.misalio.databinding.PartialPartnerBinding.bind(view, bindingComponent);
        case  R.layout.partial_toolbar:
            return com.misalio.databinding.PartialToolbarBinding.bind(view, bindingComponent);
        case  R.layout.view_heart_beat:
            return com.misalio.databinding.ViewHeartBeatBinding.bind(view, bindingComponent);
        case  R.layout.view_user_bar:
            return com.misalio.databinding.ViewUserBarBinding.bind(view, bindingComponent);
        case  R.layout.view_user_photo:
            return com.misalio.databinding.ViewUserPhotoBinding.bind(view, bindingComponent);
    }
    return null;
  }
  /**
   * Returns null for every input, so no layout here is bound from several root views at once.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
    return null;
  }
  /**
   * A null tag or one that matches no layout returns 0. The switch on hashCode only narrows the
   * search. Each case still calls equals, because a different string can share the same hash. A
   * hash hit whose equals fails breaks out to the final return 0.
   */
  int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    final int code = tag.hashCode();
    switch(code) {
      // Only the exact tag with the _0 suffix matches. For example, "layout/activity_main" without
      // the suffix returns 0 whether or not its hash lands on a case.
      case -2101583185: {
        if(tag.equals("layout/activity_login_or_register_0")) {
          return R.layout.activity_login_or_register;
        }
        break;
      }
      case -2021902954: {
        if(tag.equals("layout/partial_partner_0")) {
          return R.layout.partial_partner;
        }
        break;
      }
      case -1177000515: {
        if(tag.equals("layout/partial_invite_0")) {
          return R.layout.partial_invite;
        }
        break;
      }
      case -1054442928: {
        if(tag.equals("layout/dialog_progress_0")) {
          return R.layout.dialog_progress;
        }
        break;
      }
      case -799499090: {
        if(tag.equals("layout/dialog_show_progress_0")) {
          return R.layout.dialog_show_progress;
        }
        break;
      }
      case -640023671: {
        if(tag.equals("layout/partial_toolbar_0")) {
          return R.layout.partial_toolbar;
        }
        break;
      }
      case -415786017: {
        if(tag.equals("layout/activity_settings_0")) {
          return R.layout.activity_settings;
        }
        break;
      }
      case -237232145: {
        if(tag.equals("layout/activity_login_0")) {
          return R.layout.activity_login;
        }
        break;
      }
      case -155606011: {
        if(tag.equals("layout/activity_invite_0")) {
          return R.layout.activity_invite;
        }
        break;
      }
      case 423753077: {
        if(tag.equals("layout/activity_main_0")) {
          return R.layout.activity_main;
        }
        break;
      }
      case 444303285: {
        if(tag.equals("layout/view_heart_beat_0")) {
          return R.layout.view_heart_beat;
        }
        break;
      }
      case 1174818617: {
        if(tag.equals("layout/activity_bluetooth_log_0")) {
          return R.layout.activity_bluetooth_log;
        }
        break;
      }
      case 1573928931: {
        if(tag.equals("layout/activity_splash_0")) {
          return R.layout.activity_splash;
        }
        break;
      }
      case 1775435517: {
        if(tag.equals("layout/activity_forgot_password_0")) {
          return R.layout.activity_forgot_password;
        }
        break;
      }
      case 1808035461: {
        if(tag.equals("layout/view_user_bar_0")) {
          return R.layout.view_user_bar;
        }
        break;
      }
      case 2013163103: {
        if(tag.equals("layout/activity_register_0")) {
          return R.layout.activity_register;
        }
        break;
      }
      case 2093762724: {
        if(tag.equals("layout/view_user_photo_0")) {
          return R.layout.view_user_photo;
        }
        break;
      }
    }
    return 0;
  }
  /**
   * The id is used directly as an index into the name table. For example, 14 gives "user", while
   * -1 or 15 (past the 15 entries) give null instead of throwing.
   */
  String convertBrIdToString(int id) {
    if (id < 0 || id >= InnerBrLookup.sKeys.length) {
        return null;
    }
    return InnerBrLookup.sKeys[id];
  }
  /**
   * As a nested static class it is initialised only on first use, so the array is built the first
   * time convertBrIdToString reads it.
   */
  private static class InnerBrLookup {
    /**
     * Entries follow the same order as BR's constants, so sKeys[BR.x] is the string "x". Adding a
     * variable means inserting it at the same position in both places.
     */
    static String[] sKeys = new String[]{
        "_all",
        "appVersion",
        "connectedToDevice",
        "firmware",
        "hasImage",
        "inviteCode",
        "isPartnerOnline",
        "isUserOnline",
        "listener",
        "partner",
        "refreshListener",
        "sensorState",
        "switchListener",
        "toolbarState",
        "user"};
  }
}
