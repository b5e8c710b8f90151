/*
 * Walks one chip through the library the way an app would, printing each result code. It installs
 * the multichip provider into the Robolectric application, lists the chips and opens the first
 * one, then reads its device info. On that chip it creates an application, tries a wrong and then
 * a right user PIN, makes a container, generates an SM2 key pair, and signs and verifies a
 * message. Each step feeds the next: the chip list gives the ChipParam to open, the application
 * handle serves VerifyPIN and CreateContainer, and the container handle holds the key that
 * ECCSignData uses.
 */
package com.ralvalor.multichip.example;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.multichip.jar.MultiChipJar;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.multichip.param.SuperChip;
import com.ralvalor.multichip.stub.MultiChipProvider;
import com.ralvalor.skfapi.DevInfo;
import com.ralvalor.skfapi.EccPublicKeyBlob;
import com.ralvalor.skfapi.EccSignatureBlob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The library's example, as an app calls it. Robolectric is its Android host, and the stand-in
 * multichip service of stubs/ serves the calls. Run: mvn -B -q test -Dtest=MultiChipExample
 */
@RunWith(RobolectricTestRunner.class)
public class MultiChipExample {
    /**
     * PIN type for VerifyPIN; ChipTestBase uses 0 for the admin PIN and 1 for the user PIN.
     */
    private static final int USER_TYPE = 1;
    private static final int SGD_SM2_1 = 0x00020100;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Must come before any MultiChipJar call; without it getAllChip answers -60002, as
        // MultiChipJarTest shows.
        MultiChipProvider.install(context);

        Pair<Integer, List<ChipParam>> all = MultiChipJar.getAllChip(context);
        System.out.println("getAllChip: " + all.first);
        for (ChipParam chip : all.second) {
            System.out.println("  chip type " + chip.chipType + ", " + chip.uniqueID + ", " + chip.manufacturer);
        }
        Pair<Integer, List<ChipParam>> bluetooth = MultiChipJar.getChip(context, 2);
        System.out.println("getChip(2): " + bluetooth.first + ", " + bluetooth.second.size() + " chip(s)");

        // get(0) assumes the list is not empty; with the installed provider it holds two chips.
        Pair<Integer, SuperChip> opened = MultiChipJar.getSuperChip(context, all.second.get(0));
        System.out.println("getSuperChip: " + opened.first);
        SuperChip chip = opened.second;
        DevInfo info = chip.GetDevInfo().second;
        System.out.println("label '" + info.label + "', serial " + info.serialNumber + ", manufacturer " + info.manufacturer);

        // Admin PIN and user PIN each allow 6 retries here; the returned application handle is
        // used by every later call.
        Pair<Integer, Long> app = chip.CreateApplication("EXAMPLE".getBytes(), "admin123".getBytes(), 6,
                "user1234".getBytes(), 6, 0xFF);
        System.out.println("CreateApplication: " + app.first);
        // A wrong PIN gives an error code, printed in hex, and the number of retries still left.
        Pair<Integer, Integer> wrong = chip.VerifyPIN(app.second, USER_TYPE, "wrong".getBytes());
        System.out.println("VerifyPIN (wrong): " + String.format("0x%08X", wrong.first) + ", retries left " + wrong.second);
        Pair<Integer, Integer> right = chip.VerifyPIN(app.second, USER_TYPE, "user1234".getBytes());
        System.out.println("VerifyPIN (right): " + right.first + ", retries left " + right.second);

        // The container is created only after the right PIN has been verified, the same order
        // ChipTestBase.loggedInContainer uses.
        long container = chip.CreateContainer(app.second, "SIGN".getBytes()).second;
        // The key pair is created inside the container, and ECCSignData signs with it, so the key
        // must be generated first; ECCVerify checks against the public half returned here.
        EccPublicKeyBlob publicKey = chip.GenECCKeyPair(container, SGD_SM2_1).second;
        byte[] data = "data to sign".getBytes();
        Pair<Integer, EccSignatureBlob> signature = chip.ECCSignData(container, data);
        System.out.println("ECCSignData: " + signature.first);
        System.out.println("ECCVerify: " + chip.ECCVerify(publicKey, data, signature.second));
    }
}
