// Stand-in for PermissionsDispatcher's annotation, which no registry serves here. The dispatcher
// class it would generate is written by hand in the app (SettingsActivityPermissionsDispatcher).
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method to call when the user denied the permissions and chose "never ask again". */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnNeverAskAgain {
    String[] value();
}
