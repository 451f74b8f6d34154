package co.zallaza.quiz;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes Play services present on the Robolectric device, as on a phone that has them.
 * Play services 8.4.0 answers SUCCESS only for a com.google.android.gms of version >= 8487000
 * signed with a Google certificate, next to a Play Store signed the same way. The certificate
 * is the one the library itself checks against.
 */
public class PlayServices {
    public static void install(Context context) throws Exception {
        Field certs = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        byte[] cert = (byte[]) bytes.invoke(((Object[]) certs.get(null))[0]);
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 9000000;
            info.signatures = new Signature[]{new Signature(cert)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }
}
