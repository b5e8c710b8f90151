/*
 * Checks that a chip list survives the real Binder path: a Stub is wrapped in its Proxy,
 * getChipInfo is called through it, and each returned Bundle must still hold its ChipParam fields
 * and the same Binder object.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.ralvalor.multichip.param.ChipParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMultiChipTest {

    /** getChipInfo crosses the generated Proxy and onTransact, as from another process. */
    @Test
    public void proxyCarriesChipBundlesThroughParcels() throws Exception {
        final IBinder chipBinder = new Binder();
        IMultiChip.Stub service = new IMultiChip.Stub() {
            @Override
            public List<Bundle> getChipInfo() {
                List<Bundle> list = new ArrayList<>();
                // Two bundles of types 1 and 2, so the loop below can check order and each field
                // by index.
                for (int type = 1; type <= 2; type++) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ChipParam", new ChipParam(type, "id" + type, "maker" + type));
                    bundle.putBinder("Binder", chipBinder);
                    list.add(bundle);
                }
                return list;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        IMultiChip proxy = IMultiChip.Stub.asInterface(service);
        assertEquals("Proxy", proxy.getClass().getSimpleName());

        List<Bundle> bundles = proxy.getChipInfo();
        assertEquals(2, bundles.size());
        for (int i = 0; i < 2; i++) {
            Bundle bundle = bundles.get(i);
            // Without a class loader the Bundle cannot rebuild ChipParam from its parcel.
            bundle.setClassLoader(ChipParam.class.getClassLoader());
            ChipParam param = bundle.getParcelable("ChipParam");
            assertEquals(i + 1, param.chipType);
            assertEquals("id" + (i + 1), param.uniqueID);
            assertEquals("maker" + (i + 1), param.manufacturer);
            // Within one process the binder comes back as the very object that was put in.
            assertSame(chipBinder, bundle.getBinder("Binder"));
        }
    }
}
