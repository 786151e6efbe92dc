/*
 * Builds the supplier from the application through a and checks that it reports no support,
 * returns false from a() and has no oaid. It then calls shutDown, which must return without
 * throwing.
 */
package uts.sdk.modules.syPlayer

import com.bun.miitmdid.c.d.a
import com.bun.supplier.InnerIdSupplier
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The device-ID supplier answers through its natives: here, a device without an ID service. */
@RunWith(RobolectricTestRunner::class)
class IdSupplierTest {
    @Test
    fun supplierAnswersAsADeviceWithoutIdService() {
        val supplier: InnerIdSupplier = a(RuntimeEnvironment.getApplication())
        assertFalse(supplier.isSupported)
        assertFalse(supplier.a())
        assertNull(supplier.oaid)
        supplier.shutDown()
    }
}
