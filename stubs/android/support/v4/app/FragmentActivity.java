// Stand-in for the support-library FragmentActivity (com.android.support, not linked beside AndroidX here):
// Glide 3's RequestManager overloads name it, so javac needs the type to pick Glide.with(Context). Nothing
// creates one. It extends Activity, as the real class does, so Glide's bytecode that hands one on as an
// Activity verifies.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
