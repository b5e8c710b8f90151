/*
 * Each test drives the inherited chip through a short sequence of calls and asserts both the SKF
 * code of every step and the state it leaves behind. Order inside a test matters: later asserts
 * depend on retries spent, keys changed, handles closed or bytes written earlier. Calls with
 * output return a Pair whose first is the code and whose second is the filled result. The last
 * test reaches an SkfChipStub only through the generated AIDL Proxy, so every argument and result
 * must survive parcelling.
 */
package com.ralvalor.multichip.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;
import android.util.Pair;

import com.ralvalor.multichip.ISkfChip;
import com.ralvalor.multichip.stub.SkfChipStub;
import com.ralvalor.skfapi.DevInfo;
import com.ralvalor.skfapi.FileAttribute;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.util.Arrays;

/** Device, applications, PINs, files, containers, certificates, random and extensions. */
public class SuperChipDeviceTest extends ChipTestBase {

    @Test
    public void labelComesBackWithTheChipsSerialNumberAndManufacturer() {
        // An empty label is refused with -60003, so the label read back below is the one set on
        // the next line.
        assertEquals(-60003, chip.SetLabel(new byte[0]));
        assertEquals(SAR_OK, chip.SetLabel("my key".getBytes()));
        DevInfo info = chip.GetDevInfo().second;
        assertEquals("my key", info.label);
        assertEquals(param.uniqueID, info.serialNumber);
        assertEquals(param.manufacturer, info.manufacturer);
        // Nothing has been created yet, so no space is used.
        assertEquals(info.totalSpace, info.freeSpace);

        // The application costs no space; only the 100 bytes reserved for the file are counted, so
        // free space drops by exactly 100.
        chip.CreateFile(createApplication("APP"), "F".getBytes(), 100, 0xFF, 0xFF);
        info = chip.GetDevInfo().second;
        assertEquals(info.totalSpace - 100, info.freeSpace);
    }

    @Test
    public void secondLockIsRefusedUntilUnlocked() {
        assertEquals(SAR_OK, chip.LockDev(1000));
        assertEquals(SAR_FAIL, chip.LockDev(1000));
        assertEquals(SAR_OK, chip.UnlockDev());
        assertEquals(SAR_OK, chip.LockDev(1000));
    }

    @Test
    public void transmitAnswersTheCommandWithStatusWord() {
        // The chip answers with the command bytes followed by the status word 0x90 0x00, so a
        // 7-byte command fills the first 9 bytes of the answer.
        byte[] command = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        byte[] answer = new byte[32];
        assertEquals(SAR_OK, chip.Transmit(command, command.length, answer));
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, (byte) 0x90, 0x00},
                Arrays.copyOf(answer, 9));
        // Only the first ulCommandLen bytes are echoed: with length 2 the answer is the two
        // leading command bytes plus 0x90 0x00.
        assertEquals(SAR_OK, chip.Transmit(command, 2, answer));
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, (byte) 0x90, 0x00}, Arrays.copyOf(answer, 4));
    }

    /**
     * Builds the device authentication answer: the random is zero-padded to one 16-byte block (8
     * random bytes plus 8 zeros) and SM4-ECB encrypted under the key.
     */
    private byte[] authData(byte[] key, byte[] random) {
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        engine.processBlock(Arrays.copyOf(random, 16), 0, out, 0);
        return out;
    }

    @Test
    public void devAuthAcceptsOnlyTheEncryptedRandomUnderTheCurrentKey() {
        byte[] key = "1234567812345678".getBytes();
        byte[] newKey = "8765432187654321".getBytes();
        // The key can only be changed after a successful DevAuth.
        assertEquals(SAR_FAIL, chip.ChangeDevAuthKey(newKey));

        // DevAuth is checked against the random drawn by the latest GenRandom, so a new random is
        // needed before each attempt.
        byte[] random = chip.GenRandom(8).second;
        assertEquals(SAR_FAIL, chip.DevAuth(authData(newKey, random)));
        assertEquals(SAR_OK, chip.DevAuth(authData(key, random)));
        assertEquals(SAR_OK, chip.ChangeDevAuthKey(newKey));

        random = chip.GenRandom(8).second;
        // After the change the starting key no longer authenticates; only the new key does.
        assertEquals(SAR_FAIL, chip.DevAuth(authData(key, random)));
        assertEquals(SAR_OK, chip.DevAuth(authData(newKey, random)));
    }

    @Test
    public void applicationsAreListedOpenedAndDeleted() {
        long first = createApplication("A1");
        createApplication("A2");
        assertEquals(SAR_APPLICATION_EXISTS, (int) chip.CreateApplication("A1".getBytes(), ADMIN_PIN, 6, USER_PIN, 6, 0xFF).first);
        // The list holds each name followed by a 0 byte, then one more 0 byte, in creation order.
        assertArrayEquals("A1\0A2\0\0".getBytes(), chip.EnumApplication().second);

        assertEquals(SAR_OK, chip.CloseApplication(first));
        assertEquals(SAR_OK, (int) chip.OpenApplication("A1".getBytes()).first);
        // Deleting by name works even though the application was just reopened and its handle is
        // still held.
        assertEquals(SAR_OK, chip.DeleteApplication("A1".getBytes()));
        assertArrayEquals("A2\0\0".getBytes(), chip.EnumApplication().second);
        assertEquals(SAR_APPLICATION_NOT_EXISTS, (int) chip.OpenApplication("A1".getBytes()).first);
        assertEquals(SAR_APPLICATION_NOT_EXISTS, chip.DeleteApplication("A1".getBytes()));
    }

    @Test
    public void pinRetriesCountDownToLockAndUnblockRestoresThem() {
        long app = createApplication("APP");
        // Each wrong PIN counts the user's 3 retries down by one and reports what is left: 3 to 2,
        // then 2 to 1.
        assertEquals(Pair.create(SAR_PIN_INCORRECT, 2), chip.VerifyPIN(app, USER_TYPE, "bad".getBytes()));
        assertEquals(Pair.create(SAR_PIN_INCORRECT, 1), chip.VerifyPIN(app, USER_TYPE, "bad".getBytes()));
        assertEquals(Pair.create(SAR_PIN_LOCKED, 0), chip.VerifyPIN(app, USER_TYPE, "bad".getBytes()));
        // Once the count reaches 0 even the right PIN is refused as locked.
        assertEquals(SAR_PIN_LOCKED, (int) chip.VerifyPIN(app, USER_TYPE, USER_PIN).first);
        // Read as {max retries, remaining retries, default flag}: the PIN value is still the one
        // the application was created with, so the flag is 1.
        assertArrayEquals(new Integer[]{3, 0, 1}, chip.GetPINInfo(app, USER_TYPE).second.result);

        assertEquals(SAR_PIN_INCORRECT, (int) chip.UnblockPIN(app, "bad".getBytes(), "4321".getBytes()).first);
        // A right admin PIN restores the admin's own retries, so the reported count is the admin
        // maximum of 6, not the user's 3.
        assertEquals(Pair.create(SAR_OK, 6), chip.UnblockPIN(app, ADMIN_PIN, "4321".getBytes()));
        // Unblocking resets the user's remaining retries to the maximum, and the flag drops to 0
        // because the new PIN differs from the initial one.
        assertArrayEquals(new Integer[]{3, 3, 0}, chip.GetPINInfo(app, USER_TYPE).second.result);
        assertEquals(Pair.create(SAR_OK, 3), chip.VerifyPIN(app, USER_TYPE, "4321".getBytes()));
        // Only types 0 and 1 exist; 2 is rejected before any PIN is compared.
        assertEquals(SAR_USER_TYPE_INVALID, (int) chip.VerifyPIN(app, 2, USER_PIN).first);
    }

    @Test
    public void changePinClearsTheDefaultFlagAndLogOutNeedsTheUserAgain() {
        long app = createApplication("APP");
        // The admin PIN starts with 6 of 6 retries and the default flag set.
        assertArrayEquals(new Integer[]{6, 6, 1}, chip.GetPINInfo(app, ADMIN_TYPE).second.result);
        assertEquals(SAR_PIN_INCORRECT, (int) chip.ChangePIN(app, ADMIN_TYPE, "bad".getBytes(), "new-admin".getBytes()).first);
        assertEquals(SAR_OK, (int) chip.ChangePIN(app, ADMIN_TYPE, ADMIN_PIN, "new-admin".getBytes()).first);
        assertArrayEquals(new Integer[]{6, 6, 0}, chip.GetPINInfo(app, ADMIN_TYPE).second.result);
        assertEquals(SAR_OK, (int) chip.VerifyPIN(app, ADMIN_TYPE, "new-admin".getBytes()).first);

        long container = chip.CreateContainer(app, "C".getBytes()).second;
        chip.GenECCKeyPair(container, SGD_SM2_1);
        // Signing needs the user role; being logged in as admin does not count.
        assertEquals(SAR_USER_NOT_LOGGED_IN, (int) chip.ECCSignData(container, "data".getBytes()).first);
        chip.VerifyPIN(app, USER_TYPE, USER_PIN);
        assertEquals(SAR_OK, (int) chip.ECCSignData(container, "data".getBytes()).first);
        // ClearSecureState logs out both roles of the application, so the next signature is
        // refused again.
        assertEquals(SAR_OK, chip.ClearSecureState(app));
        assertEquals(SAR_USER_NOT_LOGGED_IN, (int) chip.ECCSignData(container, "data".getBytes()).first);
    }

    @Test
    public void fileBytesWrittenAtAnOffsetReadBackTrimmed() {
        long app = createApplication("APP");
        byte[] name = "F".getBytes();
        assertEquals(SAR_OK, chip.CreateFile(app, name, 16, 0x10, 0x11));
        assertEquals(SAR_FILE_ALREADY_EXIST, chip.CreateFile(app, name, 16, 0x10, 0x11));
        // Offset 4 plus 6 bytes ends at 10, inside the 16-byte file.
        assertEquals(SAR_OK, chip.WriteFile(app, name, 4, "abcdef".getBytes(), 6));
        // Offset 12 plus 6 bytes would end at 18, past the 16-byte size, so the write is refused
        // and nothing changes.
        assertEquals(SAR_INDATALENERR, chip.WriteFile(app, name, 12, "abcdef".getBytes(), 6));

        assertArrayEquals("abcdef".getBytes(), chip.ReadFile(app, name, 4, 6).second);
        // A read is clipped to the file: from offset 8 only 16 - 8 = 8 bytes exist, "ef" written
        // earlier at 8 and 9 followed by six zeros never written.
        assertArrayEquals("ef\0\0\0\0\0\0".getBytes(), chip.ReadFile(app, name, 8, 100).second);
        FileAttribute attribute = chip.GetFileInfo(app, name).second;
        assertEquals("F", attribute.fileName);
        assertEquals(16, attribute.fileSize);
        assertArrayEquals("F\0\0".getBytes(), chip.EnumFiles(app).second);

        assertEquals(SAR_OK, chip.DeleteFile(app, name));
        assertEquals(SAR_FILE_NOT_EXIST, chip.DeleteFile(app, name));
        assertEquals(SAR_FILE_NOT_EXIST, (int) chip.ReadFile(app, name, 0, 4).first);
        // An empty list is the single terminating 0 byte.
        assertArrayEquals("\0".getBytes(), chip.EnumFiles(app).second);
    }

    @Test
    public void containersAreListedTypedClosedAndDeleted() {
        long app = createApplication("APP");
        long container = chip.CreateContainer(app, "C1".getBytes()).second;
        chip.CreateContainer(app, "C2".getBytes());
        assertArrayEquals("C1\0C2\0\0".getBytes(), chip.EnumContainer(app).second);
        // Type 0 means no key pair yet; after an SM2 pair it is 2, and an RSA pair would give 1.
        assertEquals(Pair.create(SAR_OK, 0), chip.GetContainerType(container));
        chip.GenECCKeyPair(container, SGD_SM2_1);
        assertEquals(Pair.create(SAR_OK, 2), chip.GetContainerType(container));

        assertEquals(SAR_OK, chip.CloseContainer(container));
        // A closed handle no longer resolves, but the container and its key stay in the
        // application.
        assertEquals(SAR_INVALIDHANDLEERR, (int) chip.GetContainerType(container).first);
        // Reopening hands out a new handle to the same container, whose SM2 key is still there.
        assertEquals(Pair.create(SAR_OK, 2), chip.GetContainerType(chip.OpenContainer(app, "C1".getBytes()).second));
        assertEquals(SAR_OK, chip.DeleteContainer(app, "C1".getBytes()));
        assertArrayEquals("C2\0\0".getBytes(), chip.EnumContainer(app).second);
        // A missing container gives the general SAR_FAIL rather than a dedicated code.
        assertEquals(SAR_FAIL, (int) chip.OpenContainer(app, "C1".getBytes()).first);
    }

    @Test
    public void certificatesComeBackPerSignFlag() {
        long container = chip.CreateContainer(createApplication("APP"), "C".getBytes()).second;
        // Flag 1 selects the signing certificate slot and 0 the encryption slot; an empty slot
        // gives the code with a null certificate.
        Pair<Integer, byte[]> none = chip.ExportCertificate(container, 1);
        assertEquals(SAR_CERTNOTFOUNTERR, (int) none.first);
        assertNull(none.second);

        byte[] signCert = "sign certificate".getBytes();
        byte[] encCert = "encryption cert".getBytes();
        assertEquals(SAR_OK, chip.ImportCertificate(container, 1, signCert));
        assertEquals(SAR_OK, chip.ImportCertificate(container, 0, encCert));
        // The two slots are kept apart, so each import comes back under the flag it was stored
        // with.
        assertArrayEquals(signCert, chip.ExportCertificate(container, 1).second);
        assertArrayEquals(encCert, chip.ExportCertificate(container, 0).second);
    }

    @Test
    public void randomHasTheLengthAskedAndDiffers() {
        Pair<Integer, byte[]> first = chip.GenRandom(24);
        assertEquals(SAR_OK, (int) first.first);
        assertEquals(24, first.second.length);
        // Two independent 24-byte draws are equal with negligible probability, so differing values
        // show fresh randomness each call.
        assertFalse(Arrays.equals(first.second, chip.GenRandom(24).second));
    }

    @Test
    public void unlockExtensionsSetALockedUserPinAnewWithTheRightKey() {
        long app = createApplication("APP");
        byte[] authKey = "1234567812345678".getBytes();
        // Three wrong tries spend all 3 user retries and lock the PIN.
        for (int i = 0; i < 3; i++) {
            chip.VerifyPIN(app, USER_TYPE, "bad".getBytes());
        }
        assertEquals(SAR_FAIL, chip.XdjaUnlockPin(USER_TYPE, "wrong key".getBytes(), "1111".getBytes()));
        // The unlock key is the chip's device authentication key; a match sets the new PIN and
        // restores the retries.
        assertEquals(SAR_OK, chip.XdjaUnlockPin(USER_TYPE, authKey, "1111".getBytes()));
        assertEquals(Pair.create(SAR_OK, 3), chip.VerifyPIN(app, USER_TYPE, "1111".getBytes()));

        for (int i = 0; i < 3; i++) {
            chip.VerifyPIN(app, USER_TYPE, "bad".getBytes());
        }
        // The serial must equal the chip's unique ID before the key is even compared.
        assertEquals(SAR_FAIL, chip.XdjaUnlockPinUseUsn(USER_TYPE, "other serial".getBytes(), authKey, "2222".getBytes()));
        assertEquals(SAR_FAIL, chip.XdjaUnlockPinUseUsn(USER_TYPE, param.uniqueID.getBytes(), "wrong key".getBytes(), "2222".getBytes()));
        assertEquals(SAR_OK, chip.XdjaUnlockPinUseUsn(USER_TYPE, param.uniqueID.getBytes(), authKey, "2222".getBytes()));
        assertEquals(Pair.create(SAR_OK, 3), chip.VerifyPIN(app, USER_TYPE, "2222".getBytes()));
    }

    @Test
    public void cosInfoNamesTheChip() {
        String info = chip.XdjaGetCosInfo();
        // The info string is passed as the failure message so a mismatch shows what came back.
        assertTrue(info, info.contains(param.manufacturer) && info.contains(param.uniqueID));
    }

    /** A chip in another process: the generated ISkfChip Proxy parcels every call. */
    @Test
    public void remoteChipFillsBlobsAndListsThroughParcels() {
        // asInterface only hands back the local object when queryLocalInterface finds it;
        // returning null forces it to wrap the binder in a Proxy, as it would for another process.
        SkfChipStub stub = new SkfChipStub(param) {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        ISkfChip remote = ISkfChip.Stub.asInterface(stub);
        assertEquals("Proxy", remote.getClass().getSimpleName());
        // The SuperChip is built over the Proxy, so each call below goes through a Parcel and
        // back, including the DevInfo blob and the byte list.
        SuperChip remoteChip = new SuperChip.Builder().build(remote);

        remoteChip.SetLabel("remote".getBytes());
        DevInfo info = remoteChip.GetDevInfo().second;
        assertEquals("remote", info.label);
        assertEquals(param.uniqueID, info.serialNumber);
        assertEquals(param.manufacturer, info.manufacturer);

        remoteChip.CreateApplication("R1".getBytes(), ADMIN_PIN, 6, USER_PIN, 6, 0xFF);
        remoteChip.CreateApplication("R2".getBytes(), ADMIN_PIN, 6, USER_PIN, 6, 0xFF);
        assertArrayEquals("R1\0R2\0\0".getBytes(), remoteChip.EnumApplication().second);
    }
}
