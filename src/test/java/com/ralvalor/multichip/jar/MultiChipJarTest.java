/*
 * Exercises MultiChipJar and SuperChip against a provider installed into the Robolectric
 * application. It covers listing with and without a provider, filtering by chip type, opening
 * listed and unlisted chips, a provider whose chip list fails or comes back null, and SuperChip's
 * input checks and exception mapping. Tests that need the service install it first; the first test
 * also calls getAllChip before installing to see the error.
 */
package com.ralvalor.multichip.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.multichip.IMultiChip;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.multichip.param.SuperChip;
import com.ralvalor.multichip.stub.MultiChipProvider;
import com.ralvalor.multichip.stub.SkfChipStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiChipJarTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getAllChipListsBothChipsOrAnswersTheErrors() {
        // With no provider installed yet, listing fails with -60002.
        assertEquals(-60002, (int) MultiChipJar.getAllChip(context).first);
        MultiChipProvider.install(context);

        Pair<Integer, List<ChipParam>> all = MultiChipJar.getAllChip(context);
        assertEquals(0, (int) all.first);
        assertEquals(2, all.second.size());
        assertEquals(1, all.second.get(0).chipType);
        assertEquals(2, all.second.get(1).chipType);
        // A null context is rejected with PARAM_ERROR.
        assertEquals(MultiChipJar.PARAM_ERROR, (int) MultiChipJar.getAllChip(null).first);
    }

    @Test
    public void getChipFiltersByTypeAndRefusesOtherTypes() {
        MultiChipProvider.install(context);
        Pair<Integer, List<ChipParam>> bluetooth = MultiChipJar.getChip(context, 2);
        assertEquals(0, (int) bluetooth.first);
        assertEquals(1, bluetooth.second.size());
        assertEquals(2, bluetooth.second.get(0).chipType);
        // Type 4 yields an empty list, while type 3 is refused as a parameter error.
        assertEquals(0, MultiChipJar.getChip(context, 4).second.size());
        assertEquals(MultiChipJar.PARAM_ERROR, (int) MultiChipJar.getChip(context, 3).first);
    }

    @Test
    public void getSuperChipOpensOnlyListedChips() {
        MultiChipProvider.install(context);
        ChipParam listed = MultiChipJar.getAllChip(context).second.get(1);
        Pair<Integer, SuperChip> opened = MultiChipJar.getSuperChip(context, listed);
        assertEquals(0, (int) opened.first);
        // The opened chip reports the ChipParam's uniqueID as its serial number, which ties the
        // SuperChip to the chip chosen.
        assertEquals(listed.uniqueID, opened.second.GetDevInfo().second.serialNumber);

        // A uniqueID that is not in the service's list gets BINDER_NULL_ERROR and no SuperChip.
        Pair<Integer, SuperChip> unlisted = MultiChipJar.getSuperChip(context, new ChipParam(1, "TF0000000001", "another maker"));
        assertEquals(MultiChipJar.BINDER_NULL_ERROR, (int) unlisted.first);
        assertNull(unlisted.second);
    }

    /** A service whose chip list call throws while throwing is set, and answers null otherwise. */
    public static class FailingProvider extends MultiChipProvider {
        /**
         * Read on every getChipInfo call, so changing it after install changes the next answer.
         */
        boolean throwing;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            bundle.putBinder("Binder", new IMultiChip.Stub() {
                @Override
                public List<Bundle> getChipInfo() throws RemoteException {
                    if (throwing) throw new RemoteException("service died");
                    return null;
                }
            });
            return bundle;
        }
    }

    @Test
    public void aFailedOrNullChipListIsABinderError() {
        FailingProvider provider = MultiChipProvider.install(context, FailingProvider.class);

        // throwing is still false, so the list comes back null, and that is reported as -60002.
        assertEquals(-60002, (int) MultiChipJar.getAllChip(context).first);
        provider.throwing = true;
        Pair<Integer, SuperChip> opened = MultiChipJar.getSuperChip(context, new ChipParam(1, "TF0000000001", "Stand-in TF card maker"));
        // Now getChipInfo throws RemoteException, and getSuperChip reports -60002 as well.
        assertEquals(-60002, (int) opened.first);
    }

    @Test
    public void superChipAnswersEmptyInputWithoutCallingAndMapsThrowsToMinusOne() {
        // The SkfChipStub subclass throws from SetLabel, so any call that reaches it shows up as
        // -1.
        SuperChip chip = new SuperChip.Builder().build(new SkfChipStub(new ChipParam(1, "TF1", "maker")) {
            @Override
            public int SetLabel(long hDev, byte[] szLabel) {
                throw new IllegalStateException("chip removed");
            }
        });
        assertNotNull(chip);
        // Empty and null labels both give -60003, which shows the stub's SetLabel was not reached,
        // since that call would have thrown.
        assertEquals(-60003, chip.SetLabel(new byte[0]));
        assertEquals(-60003, chip.SetLabel(null));
        // A non-empty label does reach the stub, and its IllegalStateException comes back as -1.
        assertEquals(-1, chip.SetLabel("label".getBytes()));
    }
}
