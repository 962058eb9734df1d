// Stand-in for the support-library Fragment (com.android.support, not linked beside AndroidX here): Glide 3's
// RequestManager overloads name it, so javac needs the type to pick Glide.with(Context). Nothing creates one.
package android.support.v4.app;

public class Fragment {
}
