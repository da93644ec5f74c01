package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under its obfuscated name, which no registry
 * serves: a subclass of r7's Fragment that hands each lifecycle call on to the short name the
 * app's fragments override, after r7's own handling.
 */
public class l extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        q();
    }

    @Override
    public void onPause() {
        super.onPause();
        r();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        c();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        d();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        e();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onActivityCreated */
    public void d(Bundle savedInstanceState) {
    }

    /** onResume */
    public void q() {
    }

    /** onPause */
    public void r() {
    }

    /** onDestroy */
    public void c() {
    }

    /** onLowMemory */
    public void d() {
    }

    /** onDestroyView */
    public void e() {
    }

    /** onActivityResult, also for startActivityForResult from this fragment */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    public final FragmentActivity g() {
        return getActivity();
    }

    public final Resources h() {
        return getResources();
    }

    public final boolean n() {
        return isAdded();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }
}
