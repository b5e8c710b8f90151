/*
 * Shared setup for SuperChip tests. Before each test it installs the provider, takes the first
 * listed chip and opens it, leaving param and chip for subclasses. The helpers build on each
 * other: createApplication makes an application with fixed admin and user PINs, and
 * loggedInContainer adds user login and a container, so key operations can start from a single
 * call.
 */
package com.ralvalor.multichip.param;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.multichip.jar.MultiChipJar;
import com.ralvalor.multichip.stub.MultiChipProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the first chip the way an app does: the stand-in service installed, then
 * MultiChipJar.getSuperChip.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChipTestBase {
    /**
     * Result codes the tests compare against; every error code shares the 0x0A000000 prefix.
     */
    static final int SAR_OK = 0;
    static final int SAR_FAIL = 0x0A000001;
    static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    static final int SAR_MODULUSLENERR = 0x0A00000B;
    static final int SAR_INDATALENERR = 0x0A000010;
    static final int SAR_KEYNOTFOUNTERR = 0x0A00001B;
    static final int SAR_CERTNOTFOUNTERR = 0x0A00001C;
    static final int SAR_DECRYPTPADERR = 0x0A00001E;
    static final int SAR_PIN_INCORRECT = 0x0A000024;
    static final int SAR_PIN_LOCKED = 0x0A000025;
    static final int SAR_USER_TYPE_INVALID = 0x0A00002A;
    static final int SAR_APPLICATION_EXISTS = 0x0A00002C;
    static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;
    static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;
    static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F;
    static final int SAR_FILE_NOT_EXIST = 0x0A000031;
    static final int SGD_SM2_1 = 0x00020100;
    static final int ADMIN_TYPE = 0;
    static final int USER_TYPE = 1;
    static final byte[] ADMIN_PIN = "admin123".getBytes();
    static final byte[] USER_PIN = "user1234".getBytes();

    /**
     * Both are set anew in openChip before every test.
     */
    ChipParam param;
    SuperChip chip;

    @Before
    public void openChip() {
        Context context = RuntimeEnvironment.getApplication();
        MultiChipProvider.install(context);
        // Index 0 is the chip of type 1; MultiChipJarTest shows the list holds types 1 and 2 in
        // that order.
        param = MultiChipJar.getAllChip(context).second.get(0);
        Pair<Integer, SuperChip> opened = MultiChipJar.getSuperChip(context, param);
        assertEquals(0, (int) opened.first);
        chip = opened.second;
    }

    /** A new application whose user PIN allows three tries. */
    long createApplication(String name) {
        // Admin PIN retries 6 and user PIN retries 3; a failed create stops the test here instead
        // of returning a bad handle.
        Pair<Integer, Long> app = chip.CreateApplication(name.getBytes(), ADMIN_PIN, 6, USER_PIN, 3, 0xFF);
        assertEquals(SAR_OK, (int) app.first);
        return app.second;
    }

    /** A container in a new application, with the user logged in. */
    long loggedInContainer(String name) {
        // The "APP-" prefix gives each container name its own application, so the key agreement
        // test's two calls with different names create two applications.
        long app = createApplication("APP-" + name);
        // Login comes before CreateContainer, and the asserted SAR_OK makes a failed login stop
        // the test here rather than later.
        assertEquals(SAR_OK, (int) chip.VerifyPIN(app, USER_TYPE, USER_PIN).first);
        Pair<Integer, Long> container = chip.CreateContainer(app, name.getBytes());
        assertEquals(SAR_OK, (int) container.first);
        return container.second;
    }
}
