/*
 * Implements InnerIdSupplier around an Android Context, with each interface method (support check,
 * OAID, UDID, VAID and AAID lookups, listener registration, shutdown) declared native, so the Java
 * side only holds the context, a listener, a flag and three strings.
 */
package com.bun.miitmdid.c.d;

import android.content.Context;

import com.bun.supplier.InnerIdSupplier;
import com.bun.supplier.SupplierListener;

public class a implements InnerIdSupplier {

    private boolean e = false;
    private String b = "";
    private String c = "";
    private String d = "";
    private Context a;
    private SupplierListener f;

    /**
     * Only keeps the context; the flag starts false and the three strings start empty.
     */
    public a(Context context) {
        this.a = context;
    }

    // Bodies are supplied by the native library.
    static native Context access$6900(a p0);

    static native String access$7100(a p0, String p1);

    static native void access$7700(a p0);

    private native void b();

    @Override
    public native boolean a();

    @Override
    public native boolean isSupported();

    @Override
    public native String getOAID();

    @Override
    public native String getUDID();

    @Override
    public native String getVAID();

    @Override
    public native String getAAID();

    @Override
    public native void a(SupplierListener listener);

    @Override
    public native void shutDown();
}
