// Stand-in for the ID SDK's supplier interface (not served here): the members that
// com.bun.miitmdid.c.d.a overrides.
package com.bun.supplier;

public interface InnerIdSupplier {
    boolean a();

    boolean isSupported();

    String getOAID();

    String getUDID();

    String getVAID();

    String getAAID();

    void a(SupplierListener listener);

    void shutDown();
}
