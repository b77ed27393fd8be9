// Stand-in for PermissionsDispatcher's annotation, which no registry serves here. The dispatcher
// class it would generate is written by hand in the app (SettingsActivityPermissionsDispatcher).
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose methods carry @NeedsPermission. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
