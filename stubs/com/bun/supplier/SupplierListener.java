// Stand-in for the ID SDK's listener type (not served here): nothing calls a member of it.
package com.bun.supplier;

public interface SupplierListener {
}
