/*
 * Drives SuperChip's cryptographic calls end to end on the chip opened by ChipTestBase. It covers
 * RSA and SM2 keys inside containers and outside them, imports of key pairs wrapped under session
 * keys, SM2 key agreement between two containers, SM4 whole and in parts, SM3, MAC and handle
 * closing. Helpers share the steps: cipherParam fixes one IV and a padding choice, encrypt and
 * decrypt run Init then one call on a key handle, and the BouncyCastle helpers make SM2 keys in
 * the chip's blob layouts. Most checks are round trips in which the input must come back
 * unchanged.
 */
package com.ralvalor.multichip.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Pair;

import com.ralvalor.skfapi.BlockCipherParam;
import com.ralvalor.skfapi.EccCipherBlob;
import com.ralvalor.skfapi.EccPrivateKeyBlob;
import com.ralvalor.skfapi.EccPublicKeyBlob;
import com.ralvalor.skfapi.EccSignatureBlob;
import com.ralvalor.skfapi.EnvelopedKeyBlob;
import com.ralvalor.skfapi.RsaPrivateKeyBlob;
import com.ralvalor.skfapi.RsaPublicKeyBlob;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;

/** RSA, SM2, key agreement, session keys, SM4, SM3, MAC and handles. */
public class SuperChipCryptoTest extends ChipTestBase {
    /**
     * Algorithm ids passed to SetSymmKey, the export and agreement calls, and DigestInit.
     */
    private static final int SGD_SM4_ECB = 0x00000401;
    private static final int SGD_SM4_CBC = 0x00000402;
    private static final int SGD_SM3 = 0x00000001;
    /**
     * 40 bytes, which padding type 1 grows to 48 under SM4; halves of 20 bytes split the data
     * inside a block for the in-parts tests.
     */
    private static final byte[] DATA = "forty bytes of data to be enciphered!!!!".getBytes();

    /**
     * The same 16-byte IV every time, copied into a 32-byte array with ivLen 16, so encryption and
     * decryption agree; only the padding type varies.
     */
    private static BlockCipherParam cipherParam(int paddingType) {
        BlockCipherParam param = new BlockCipherParam();
        param.iv = Arrays.copyOf("0123456789abcdef".getBytes(), 32);
        param.ivLen = 16;
        param.paddingType = paddingType;
        return param;
    }

    /**
     * Each call initialises the key handle again, so one handle can serve several encrypt runs
     * within a test.
     */
    private byte[] encrypt(long key, int paddingType, byte[] data) {
        assertEquals(SAR_OK, chip.EncryptInit(key, cipherParam(paddingType)));
        Pair<Integer, byte[]> result = chip.Encrypt(key, data);
        assertEquals(SAR_OK, (int) result.first);
        return result.second;
    }

    private byte[] decrypt(long key, byte[] data) {
        // Always padding type 1, so data that was encrypted without that padding fails here with
        // SAR_DECRYPTPADERR.
        assertEquals(SAR_OK, chip.DecryptInit(key, cipherParam(1)));
        Pair<Integer, byte[]> result = chip.Decrypt(key, data);
        assertEquals(SAR_OK, (int) result.first);
        return result.second;
    }

    /**
     * The public blob shares the private blob's arrays rather than copying them.
     */
    private static RsaPublicKeyBlob publicOf(RsaPrivateKeyBlob pair) {
        RsaPublicKeyBlob blob = new RsaPublicKeyBlob();
        blob.algID = pair.algID;
        blob.bitLen = pair.bitLen;
        blob.modulus = pair.modulus;
        blob.publicExponent = pair.publicExponent;
        return blob;
    }

    private static AsymmetricCipherKeyPair sm2Keys() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // A random key pair on the sm2p256v1 curve for each call, so two calls give unrelated
        // keys.
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")), new SecureRandom()));
        return generator.generateKeyPair();
    }

    private static EccPublicKeyBlob publicBlob(AsymmetricCipherKeyPair keys) {
        // normalize gives affine coordinates, and each one is then left-padded with zeros to the
        // 64-byte field.
        ECPoint q = ((ECPublicKeyParameters) keys.getPublic()).getQ().normalize();
        EccPublicKeyBlob blob = new EccPublicKeyBlob();
        blob.bitLen = 256;
        blob.xCoordinate = BigIntegers.asUnsignedByteArray(64, q.getAffineXCoord().toBigInteger());
        blob.yCoordinate = BigIntegers.asUnsignedByteArray(64, q.getAffineYCoord().toBigInteger());
        return blob;
    }

    private static EccPrivateKeyBlob privateBlob(AsymmetricCipherKeyPair keys) {
        EccPrivateKeyBlob blob = new EccPrivateKeyBlob();
        blob.bitLen = 256;
        // The private scalar is left-padded with zeros to 64 bytes in the same way.
        blob.privateKey = BigIntegers.asUnsignedByteArray(64, ((ECPrivateKeyParameters) keys.getPrivate()).getD());
        return blob;
    }

    @Test
    public void rsa2048SignatureVerifiesAndAlteredDataFails() {
        long container = loggedInContainer("RSA");
        // A 1000-bit size is refused with SAR_MODULUSLENERR before a valid size is tried.
        assertEquals(SAR_MODULUSLENERR, (int) chip.GenRSAKeyPair(container, 1000).first);
        RsaPublicKeyBlob key = chip.GenRSAKeyPair(container, 2048).second;
        Pair<Integer, byte[]> signature = chip.RSASignData(container, DATA);
        assertEquals(SAR_OK, (int) signature.first);
        // A 2048-bit key gives a 256-byte signature.
        assertEquals(256, signature.second.length);
        assertEquals(SAR_OK, chip.RSAVerify(key, DATA, signature.second));
        assertEquals(SAR_FAIL, chip.RSAVerify(key, "altered".getBytes(), signature.second));

        // The exported bytes are little-endian: two ints, a 256-byte modulus and a 4-byte
        // exponent, 268 bytes in all; bitLen sits at offset 4 and the modulus at 8 to 264.
        ByteBuffer exported = ByteBuffer.wrap(chip.ExportPublicKey(container, 1).second).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(268, exported.capacity());
        assertEquals(2048, exported.getInt(4));
        assertArrayEquals(key.modulus, Arrays.copyOfRange(exported.array(), 8, 264));
        // Argument 0 finds no key in this container, where only one pair was generated.
        assertEquals(SAR_KEYNOTFOUNTERR, (int) chip.ExportPublicKey(container, 0).first);
    }

    @Test
    public void externalRsaPrivateThenPublicOperationGivesTheInputBack() {
        RsaPrivateKeyBlob pair = chip.GenExtRSAKey(1024).second;
        // 128 bytes matches a 1024-bit modulus; copyOf pads the 40 bytes of DATA with zeros.
        byte[] input = Arrays.copyOf(DATA, 128);
        Pair<Integer, byte[]> done = chip.ExtRSAPriKeyOperation(pair, input);
        assertEquals(SAR_OK, (int) done.first);
        // The private operation must change the data, and the public operation must restore it
        // exactly.
        assertFalse(Arrays.equals(input, done.second));
        assertArrayEquals(input, chip.ExtRSAPubKeyOperation(publicOf(pair), done.second).second);
    }

    @Test
    public void importedRsaPairUnwrapsASessionKeyExportedToIt() {
        long container = loggedInContainer("RSA");
        RsaPublicKeyBlob signKey = chip.GenRSAKeyPair(container, 1024).second;
        RsaPrivateKeyBlob pair = chip.GenExtRSAKey(1024).second;
        // 1164 = 4 + 4 for algID and bitLen plus 1156 bytes of arrays at their default sizes, in
        // RsaPrivateKeyBlob's field order; an array longer than its default would overflow this
        // buffer.
        byte[] pairBytes = ByteBuffer.allocate(1164).order(ByteOrder.LITTLE_ENDIAN).putInt(pair.algID).putInt(pair.bitLen)
                .put(pair.modulus).put(pair.publicExponent).put(pair.privateExponent).put(pair.prime1).put(pair.prime2)
                .put(pair.prime1Exponent).put(pair.prime2Exponent).put(pair.coefficient).array();
        // A session key wrapped to the container's own public key: result holds the wrapped bytes
        // and retHandle is the key that encrypts the pair for ImportRSAKeyPair.
        ResultBean<byte[]> wrap = chip.RSAExportSessionKey(container, SGD_SM4_ECB, signKey).second;
        assertEquals(SAR_OK, chip.ImportRSAKeyPair(container, SGD_SM4_ECB, wrap.result, encrypt(wrap.retHandle, 1, pairBytes)));

        // A new session key wrapped to the imported pair's public key is then unwrapped in the
        // container, so the import is proved by use.
        ResultBean<byte[]> session = chip.RSAExportSessionKey(container, SGD_SM4_ECB, publicOf(pair)).second;
        Pair<Integer, Long> imported = chip.ImportSessionKey(container, SGD_SM4_ECB, session.result);
        assertEquals(SAR_OK, (int) imported.first);
        // Data encrypted with the exporting side's handle must decrypt with the imported handle.
        assertArrayEquals(DATA, decrypt(imported.second, encrypt(session.retHandle, 1, DATA)));
    }

    @Test
    public void sm2SignatureVerifiesAndAlteredDataFails() {
        long container = loggedInContainer("SM2");
        EccPublicKeyBlob key = chip.GenECCKeyPair(container, SGD_SM2_1).second;
        EccSignatureBlob signature = chip.ECCSignData(container, DATA).second;
        assertEquals(SAR_OK, chip.ECCVerify(key, DATA, signature));
        assertEquals(SAR_FAIL, chip.ECCVerify(key, "altered".getBytes(), signature));
        // xCoordinate follows a 4-byte prefix in the exported bytes, at offsets 4 to 68.
        assertArrayEquals(key.xCoordinate, Arrays.copyOfRange(chip.ExportPublicKey(container, 1).second, 4, 68));
    }

    @Test
    public void externalSm2DecryptsWhatItEncryptedAndVerifiesItsSignature() {
        AsymmetricCipherKeyPair keys = sm2Keys();
        EccCipherBlob cipher = chip.ExtECCEncrypt(publicBlob(keys), DATA).second;
        // cipherLen equals the 40-byte plaintext length.
        assertEquals(DATA.length, cipher.cipherLen);
        assertArrayEquals(DATA, chip.ExtECCDecrypt(privateBlob(keys), cipher).second);
        // A fresh, unrelated key pair fails to decrypt, with SAR_FAIL.
        assertEquals(SAR_FAIL, (int) chip.ExtECCDecrypt(privateBlob(sm2Keys()), cipher).first);

        EccSignatureBlob signature = chip.ExtECCSign(privateBlob(keys), DATA).second;
        assertEquals(SAR_OK, chip.ExtECCVerify(publicBlob(keys), DATA, signature));
        assertEquals(SAR_FAIL, chip.ExtECCVerify(publicBlob(keys), "altered".getBytes(), signature));
    }

    @Test
    public void importedSm2PairUnwrapsASessionKeyExportedToIt() {
        long container = loggedInContainer("SM2");
        EccPublicKeyBlob signKey = chip.GenECCKeyPair(container, SGD_SM2_1).second;
        AsymmetricCipherKeyPair keys = sm2Keys();
        // A session key wrapped to the container's own key; its retHandle encrypts the new private
        // key for the envelope.
        ResultBean<EccCipherBlob> wrap = chip.ECCExportSessionKey(container, SGD_SM4_ECB, signKey).second;
        EnvelopedKeyBlob envelope = new EnvelopedKeyBlob();
        envelope.symmAlgID = SGD_SM4_ECB;
        envelope.bits = 256;
        // Padding type 0 works here because the 64-byte private key is a whole number of 16-byte
        // blocks.
        envelope.encryptedPriKey = encrypt(wrap.retHandle, 0, privateBlob(keys).privateKey);
        envelope.pubKey = publicBlob(keys);
        envelope.eccCipherBlob = wrap.result;
        assertEquals(SAR_OK, chip.ImportECCKeyPair(container, envelope));

        ResultBean<EccCipherBlob> session = chip.ECCExportSessionKey(container, SGD_SM4_ECB, publicBlob(keys)).second;
        EccCipherBlob blob = session.result;
        // Flat little-endian layout of the wrapped key: 64 + 64 + 32 bytes of coordinates and
        // hash, a 4-byte cipherLen, then the cipher, hence 164 + cipherLen.
        byte[] wrapped = ByteBuffer.allocate(164 + blob.cipherLen).order(ByteOrder.LITTLE_ENDIAN).put(blob.xCoordinate)
                .put(blob.yCoordinate).put(blob.hash).putInt(blob.cipherLen).put(blob.cipher).array();
        Pair<Integer, Long> imported = chip.ImportSessionKey(container, SGD_SM4_ECB, wrapped);
        assertEquals(SAR_OK, (int) imported.first);
        assertArrayEquals(DATA, decrypt(imported.second, encrypt(session.retHandle, 1, DATA)));
    }

    @Test
    public void agreedKeysOfBothSidesDecryptEachOther() {
        long sponsor = loggedInContainer("SPONSOR");
        long responder = loggedInContainer("RESPONDER");
        EccPublicKeyBlob sponsorKey = chip.GenECCKeyPair(sponsor, SGD_SM2_1).second;
        EccPublicKeyBlob responderKey = chip.GenECCKeyPair(responder, SGD_SM2_1).second;
        byte[] sponsorId = "sponsor".getBytes();
        byte[] responderId = "responder".getBytes();

        // The sponsor's offer gives agreement data in result and, in retHandle, a handle that
        // GenerateKeyWithECC needs later.
        ResultBean<EccPublicKeyBlob> offer = chip.GenerateAgreementDataWithECC(sponsor, SGD_SM4_ECB, sponsorId).second;
        // The responder takes the sponsor's container key, the offer and both ids, and returns its
        // own agreement data plus its session key handle.
        ResultBean<EccPublicKeyBlob> answer = chip.GenerateAgreementDataAndKeyWithECC(responder, SGD_SM4_ECB, sponsorKey,
                offer.result, responderId, sponsorId).second;
        // The sponsor finishes with its offer handle, the responder's public key, agreement data
        // and id; the two checks below show both session keys decrypt each other's output.
        Pair<Integer, Long> sponsorSession = chip.GenerateKeyWithECC(offer.retHandle, responderKey, answer.result, responderId);
        assertEquals(SAR_OK, (int) sponsorSession.first);
        assertArrayEquals(DATA, decrypt(answer.retHandle, encrypt(sponsorSession.second, 1, DATA)));
        assertArrayEquals(DATA, decrypt(sponsorSession.second, encrypt(answer.retHandle, 1, DATA)));
    }

    @Test
    public void sm4InPartsEqualsOneShotInEcbAndCbc() {
        byte[][] ciphers = new byte[2][];
        int[] modes = {SGD_SM4_ECB, SGD_SM4_CBC};
        for (int i = 0; i < 2; i++) {
            // The same 16-byte key in ECB and in CBC; after the loop the two ciphertexts must
            // differ.
            long key = chip.SetSymmKey("1234567890abcdef".getBytes(), modes[i]).second;
            ciphers[i] = encrypt(key, 1, DATA);
            // 40 bytes padded up to the next multiple of 16.
            assertEquals(48, ciphers[i].length);
            // Initialising again restarts the operation, so the parts can be compared with the
            // one-shot result.
            chip.EncryptInit(key, cipherParam(1));
            // Two 20-byte updates plus the final call must fill exactly 48 bytes and match the
            // one-shot ciphertext; ByteBuffer throws if they come to more.
            ByteBuffer parts = ByteBuffer.allocate(48).put(chip.EncryptUpdate(key, Arrays.copyOf(DATA, 20)).second)
                    .put(chip.EncryptUpdate(key, Arrays.copyOfRange(DATA, 20, 40)).second).put(chip.EncryptFinal(key).second);
            assertArrayEquals(ciphers[i], parts.array());

            assertArrayEquals(DATA, decrypt(key, ciphers[i]));
            chip.DecryptInit(key, cipherParam(1));
            // Decrypting in two 24-byte halves and a final call must give back exactly the 40
            // plaintext bytes.
            ByteBuffer plain = ByteBuffer.allocate(40).put(chip.DecryptUpdate(key, Arrays.copyOf(ciphers[i], 24)).second)
                    .put(chip.DecryptUpdate(key, Arrays.copyOfRange(ciphers[i], 24, 48)).second).put(chip.DecryptFinal(key).second);
            assertArrayEquals(DATA, plain.array());

            chip.EncryptInit(key, cipherParam(0));
            // Without padding, 20 bytes is not a whole number of 16-byte blocks and is refused.
            assertEquals(SAR_INDATALENERR, (int) chip.Encrypt(key, Arrays.copyOf(DATA, 20)).first);
            // Sixteen zero bytes encrypted without padding are then read back with padding type 1,
            // which is expected to fail the padding check.
            byte[] unpadded = encrypt(key, 0, new byte[16]);
            chip.DecryptInit(key, cipherParam(1));
            assertEquals(SAR_DECRYPTPADERR, (int) chip.Decrypt(key, unpadded).first);
        }
        assertFalse(Arrays.equals(ciphers[0], ciphers[1]));
    }

    @Test
    public void sm3OfAbcInOneShotAndInParts() {
        byte[] expected = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        // SGD_SM3 with an empty EccPublicKeyBlob and a 16-byte id; the expected value is a fixed
        // digest of "abc".
        long hash = chip.DigestInit(SGD_SM3, new EccPublicKeyBlob(), "1234567812345678".getBytes()).second;
        assertArrayEquals(expected, chip.Digest(hash, "abc".getBytes()).second);
        // The same handle, reused after the one-shot Digest, takes "a" and "bc" and must give the
        // same digest.
        assertEquals(SAR_OK, chip.DigestUpdate(hash, "a".getBytes()));
        assertEquals(SAR_OK, chip.DigestUpdate(hash, "bc".getBytes()));
        assertArrayEquals(expected, chip.DigestFinal(hash).second);
    }

    @Test
    public void macInPartsEqualsOneShotAndDependsOnTheKey() {
        long key = chip.SetSymmKey("1234567890abcdef".getBytes(), SGD_SM4_CBC).second;
        // Padding type 0; the 40-byte input yields a 16-byte MAC.
        long mac = chip.MacInit(key, cipherParam(0)).second;
        byte[] whole = chip.Mac(mac, DATA).second;
        assertEquals(16, whole.length);
        // Two 20-byte updates and MacFinal on the same handle must match the one-shot MAC.
        assertEquals(SAR_OK, chip.MacUpdate(mac, Arrays.copyOf(DATA, 20)));
        assertEquals(SAR_OK, chip.MacUpdate(mac, Arrays.copyOfRange(DATA, 20, 40)));
        assertArrayEquals(whole, chip.MacFinal(mac).second);

        long other = chip.SetSymmKey("fedcba0987654321".getBytes(), SGD_SM4_CBC).second;
        // A different key gives a different MAC over the same data.
        assertFalse(Arrays.equals(whole, chip.Mac(chip.MacInit(other, cipherParam(0)).second, DATA).second));
    }

    @Test
    public void closedKeyHandleNoLongerEncrypts() {
        long key = chip.SetSymmKey("1234567890abcdef".getBytes(), SGD_SM4_ECB).second;
        assertEquals(SAR_OK, chip.EncryptInit(key, cipherParam(1)));
        // After closing, the handle is invalid both for Encrypt and for a second close.
        assertEquals(SAR_OK, chip.CloseHandle(key));
        assertEquals(SAR_INVALIDHANDLEERR, (int) chip.Encrypt(key, DATA).first);
        assertEquals(SAR_INVALIDHANDLEERR, chip.CloseHandle(key));
    }
}
