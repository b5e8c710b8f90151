/*
 * Stand-in for the multichip service on a device: one security chip (ISkfChip), kept in memory.
 * Compiled for the tests and the example only, never into the library.
 */
package com.ralvalor.multichip.stub;

import com.ralvalor.multichip.ISkfChip;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.skfapi.BlockCipherParam;
import com.ralvalor.skfapi.DevInfo;
import com.ralvalor.skfapi.EccCipherBlob;
import com.ralvalor.skfapi.EccPrivateKeyBlob;
import com.ralvalor.skfapi.EccPublicKeyBlob;
import com.ralvalor.skfapi.EccSignatureBlob;
import com.ralvalor.skfapi.EnvelopedKeyBlob;
import com.ralvalor.skfapi.FileAttribute;
import com.ralvalor.skfapi.RsaPrivateKeyBlob;
import com.ralvalor.skfapi.RsaPublicKeyBlob;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Behaves as one SKF chip: every call answers SAR_OK or an SKF code and fills its out slots from
 * the chip's state and its input. hDev is ignored.
 */
public class SkfChipStub extends ISkfChip.Stub {
    static final int SAR_OK = 0;
    static final int SAR_FAIL = 0x0A000001;
    static final int SAR_NOTSUPPORTYETERR = 0x0A000003;
    static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    static final int SAR_MODULUSLENERR = 0x0A00000B;
    static final int SAR_INDATALENERR = 0x0A000010;
    static final int SAR_KEYNOTFOUNTERR = 0x0A00001B;
    static final int SAR_CERTNOTFOUNTERR = 0x0A00001C;
    static final int SAR_DECRYPTPADERR = 0x0A00001E;
    static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;
    static final int SAR_PIN_INCORRECT = 0x0A000024;
    static final int SAR_PIN_LOCKED = 0x0A000025;
    static final int SAR_USER_TYPE_INVALID = 0x0A00002A;
    static final int SAR_APPLICATION_EXISTS = 0x0A00002C;
    static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;
    static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;
    static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F;
    static final int SAR_FILE_NOT_EXIST = 0x0A000031;

    static final int SGD_SM4_ECB = 0x00000401;
    static final int SGD_SM4_CBC = 0x00000402;
    static final int SGD_RSA = 0x00010000;
    static final int SGD_SM2_1 = 0x00020100;
    static final int SGD_SM2_2 = 0x00020200;
    static final int SGD_SM2_3 = 0x00020400;
    static final int SGD_SM3 = 0x00000001;
    static final int USER_TYPE = 1;

    /**
     * Total space and the version numbers are fixed for every chip here, while GetDevInfo on a
     * real SKF device reports that device's own capacity and versions.
     */
    private static final int TOTAL_SPACE = 64 * 1024;
    private static final int MAX_BUFFER_SIZE = 2048;
    private static final byte[] VERSION = {1, 0};
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);

    private static class Pin {
        byte[] value;
        final byte[] initial;
        final int max;
        int remain;
        boolean loggedIn;

        Pin(byte[] value, int max) {
            this.value = this.initial = value;
            this.max = this.remain = max;
        }
    }

    private static class App {
        final Pin[] pins = new Pin[2];
        final Map<String, FileEntry> files = new LinkedHashMap<>();
        final Map<String, Container> containers = new LinkedHashMap<>();
    }

    private static class FileEntry {
        byte[] data;
        int readRights;
        int writeRights;
    }

    private static class Container {
        final App app;
        // A KeyPair for RSA, an AsymmetricCipherKeyPair for SM2.
        Object signPair;
        Object encPair;
        final byte[][] certs = new byte[2][];

        Container(App app) {
            this.app = app;
        }
    }

    private static class SymKey {
        final byte[] key;
        final int algId;
        BufferedBlockCipher cipher;

        SymKey(byte[] key, int algId) {
            this.key = key;
            this.algId = algId;
        }
    }

    private static class Agreement {
        final Container container;
        final int algId;
        final AsymmetricCipherKeyPair temp;
        final byte[] id;

        Agreement(Container container, int algId, AsymmetricCipherKeyPair temp, byte[] id) {
            this.container = container;
            this.algId = algId;
            this.temp = temp;
            this.id = id;
        }
    }

    private final ChipParam param;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<Long, Object> handles = new HashMap<>();
    private long nextHandle = 1;
    private String label = "";
    private boolean locked;
    private byte[] authKey = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    private byte[] lastRandom;
    private boolean devAuthenticated;

    public SkfChipStub(ChipParam param) {
        this.param = param;
    }

    // ---------------------------------------------------------------- helpers

    private void handle(Object value, long[] slot) {
        slot[0] = nextHandle++;
        handles.put(slot[0], value);
    }

    private <T> T get(long h, Class<T> type) {
        Object value = handles.get(h);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    private static String name(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Copies data into out and sets its length; an empty out only asks for the length. */
    private static int put(byte[] data, byte[] out, int[] len) {
        len[0] = data.length;
        if (out.length == 0) {
            return SAR_OK;
        }
        if (out.length < data.length) {
            return SAR_BUFFER_TOO_SMALL;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return SAR_OK;
    }

    /** Each name followed by a 0 byte, the list ended by one more 0 byte. */
    private static int list(Collection<String> names, byte[] out, int[] len) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (String n : names) {
            buf.writeBytes(n.getBytes(StandardCharsets.UTF_8));
            buf.write(0);
        }
        buf.write(0);
        return put(buf.toByteArray(), out, len);
    }

    /** A big-endian number right-aligned in a field of the given size. */
    private static byte[] field(BigInteger value, int size) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[size];
        int n = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - n, out, size - n, n);
        return out;
    }

    private static BigInteger num(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            buf.writeBytes(p);
        }
        return buf.toByteArray();
    }

    private static byte[] sm4Ecb(boolean encrypt, byte[] key, byte[] data) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length / 16 * 16];
        for (int i = 0; i < out.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    private boolean loggedIn(Container c) {
        return c.app.pins[USER_TYPE].loggedIn;
    }

    /** Checks a PIN: right restores the retries and logs the role in, wrong counts one down. */
    private static int check(Pin pin, byte[] value, int[] retry) {
        if (pin.remain == 0) {
            retry[0] = 0;
            return SAR_PIN_LOCKED;
        }
        if (Arrays.equals(pin.value, value)) {
            pin.remain = pin.max;
            pin.loggedIn = true;
            retry[0] = pin.remain;
            return SAR_OK;
        }
        retry[0] = --pin.remain;
        return pin.remain == 0 ? SAR_PIN_LOCKED : SAR_PIN_INCORRECT;
    }

    private static boolean pinType(int type) {
        return type == 0 || type == USER_TYPE;
    }

    private int addKey(byte[] key, int algId, long[] phKey) {
        if (algId != SGD_SM4_ECB && algId != SGD_SM4_CBC) {
            return SAR_NOTSUPPORTYETERR;
        }
        handle(new SymKey(key, algId), phKey);
        return SAR_OK;
    }

    private byte[] newSessionKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return key;
    }

    // RSA through the JDK.

    private static RsaPublicKeyBlob rsaBlob(RSAPublicKey key, RsaPublicKeyBlob blob) {
        blob.algID = SGD_RSA;
        blob.bitLen = key.getModulus().bitLength();
        blob.modulus = field(key.getModulus(), 256);
        blob.publicExponent = field(key.getPublicExponent(), 4);
        return blob;
    }

    private static PublicKey rsaPublic(RsaPublicKeyBlob blob) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(num(blob.modulus), num(blob.publicExponent)));
    }

    private static KeyPair rsaPair(RsaPrivateKeyBlob b) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey priv = factory.generatePrivate(new RSAPrivateCrtKeySpec(num(b.modulus), num(b.publicExponent),
                num(b.privateExponent), num(b.prime1), num(b.prime2), num(b.prime1Exponent), num(b.prime2Exponent),
                num(b.coefficient)));
        return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(num(b.modulus), num(b.publicExponent))), priv);
    }

    private KeyPair rsaGenerate(int bits) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, random);
        return generator.generateKeyPair();
    }

    private byte[] rsaPkcs1(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key, random);
        return cipher.doFinal(data);
    }

    /** Raw RSA: input^exponent mod modulus, bitLen/8 bytes. */
    private static int rsaRaw(int bitLen, byte[] modulus, byte[] exponent, byte[] in, int inLen, byte[] out, int[] outLen) {
        BigInteger n = num(modulus);
        BigInteger m = num(Arrays.copyOf(in, inLen));
        if (m.compareTo(n) >= 0) {
            return SAR_INDATALENERR;
        }
        return put(field(m.modPow(num(exponent), n), bitLen / 8), out, outLen);
    }

    // SM2 through BouncyCastle.

    private AsymmetricCipherKeyPair sm2Generate() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        return generator.generateKeyPair();
    }

    private static EccPublicKeyBlob eccBlob(ECPoint point, EccPublicKeyBlob blob) {
        ECPoint p = point.normalize();
        blob.bitLen = 256;
        blob.xCoordinate = field(p.getAffineXCoord().toBigInteger(), 64);
        blob.yCoordinate = field(p.getAffineYCoord().toBigInteger(), 64);
        return blob;
    }

    private static ECPublicKeyParameters eccPublic(EccPublicKeyBlob blob) {
        return new ECPublicKeyParameters(SM2.getCurve().createPoint(num(blob.xCoordinate), num(blob.yCoordinate)), DOMAIN);
    }

    private static ECPrivateKeyParameters eccPrivate(byte[] key) {
        return new ECPrivateKeyParameters(num(key), DOMAIN);
    }

    private static ECPublicKeyParameters publicOf(Object pair) {
        return (ECPublicKeyParameters) ((AsymmetricCipherKeyPair) pair).getPublic();
    }

    private static ECPrivateKeyParameters privateOf(Object pair) {
        return (ECPrivateKeyParameters) ((AsymmetricCipherKeyPair) pair).getPrivate();
    }

    /** SM2 signature with the default ID, r and s into the blob. */
    private int sm2Sign(ECPrivateKeyParameters key, byte[] data, int len, EccSignatureBlob sig) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(key, random));
        signer.update(data, 0, len);
        try {
            byte[] rs = signer.generateSignature();
            sig.r = field(num(Arrays.copyOfRange(rs, 0, 32)), 64);
            sig.s = field(num(Arrays.copyOfRange(rs, 32, 64)), 64);
            return SAR_OK;
        } catch (CryptoException e) {
            return SAR_FAIL;
        }
    }

    private static int sm2Verify(EccPublicKeyBlob key, byte[] data, int len, EccSignatureBlob sig) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, eccPublic(key));
        signer.update(data, 0, len);
        return signer.verifySignature(concat(field(num(sig.r), 32), field(num(sig.s), 32))) ? SAR_OK : SAR_FAIL;
    }

    /** SM2 encryption: C1 into the coordinates, C3 into hash, C2 into cipher. */
    private EccCipherBlob sm2Encrypt(ECPublicKeyParameters key, byte[] data, EccCipherBlob blob) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine();
        engine.init(true, new ParametersWithRandom(key, random));
        byte[] c = engine.processBlock(data, 0, data.length);
        blob.xCoordinate = field(num(Arrays.copyOfRange(c, 1, 33)), 64);
        blob.yCoordinate = field(num(Arrays.copyOfRange(c, 33, 65)), 64);
        blob.cipher = Arrays.copyOfRange(c, 65, c.length - 32);
        blob.cipherLen = blob.cipher.length;
        blob.hash = Arrays.copyOfRange(c, c.length - 32, c.length);
        return blob;
    }

    private static byte[] sm2Decrypt(ECPrivateKeyParameters key, EccCipherBlob blob) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine();
        engine.init(false, key);
        byte[] c = concat(new byte[]{4}, field(num(blob.xCoordinate), 32), field(num(blob.yCoordinate), 32),
                Arrays.copyOf(blob.cipher, blob.cipherLen), Arrays.copyOf(blob.hash, 32));
        return engine.processBlock(c, 0, c.length);
    }

    /** SM2's Z value: SM3 of the ID's bit length, the ID, the curve's a, b, G and the public key. */
    private static byte[] sm2Z(EccPublicKeyBlob key, byte[] id, int idLen) {
        SM3Digest digest = new SM3Digest();
        digest.update((byte) (idLen * 8 >> 8));
        digest.update((byte) (idLen * 8));
        digest.update(id, 0, idLen);
        ECPoint g = SM2.getG().normalize();
        for (ECFieldElement e : new ECFieldElement[]{SM2.getCurve().getA(), SM2.getCurve().getB(), g.getAffineXCoord(), g.getAffineYCoord()}) {
            digest.update(e.getEncoded(), 0, 32);
        }
        digest.update(field(num(key.xCoordinate), 32), 0, 32);
        digest.update(field(num(key.yCoordinate), 32), 0, 32);
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        return z;
    }

    private static byte[] sm2Agree(boolean sponsor, Object fixed, AsymmetricCipherKeyPair temp, byte[] id,
                                   EccPublicKeyBlob otherFixed, EccPublicKeyBlob otherTemp, byte[] otherId) {
        SM2KeyExchange exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(sponsor, privateOf(fixed),
                (ECPrivateKeyParameters) temp.getPrivate()), id));
        return exchange.calculateKey(128, new ParametersWithID(
                new SM2KeyExchangePublicParameters(eccPublic(otherFixed), eccPublic(otherTemp)), otherId));
    }

    /** Runs the key's SM4 cipher over the input, and finishes it when asked. */
    private int sm4Run(long hKey, byte[] data, int len, boolean finish, byte[] out, int[] outLen) {
        SymKey key = get(hKey, SymKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (key.cipher == null) {
            return SAR_FAIL;
        }
        byte[] buf = new byte[key.cipher.getOutputSize(len)];
        try {
            int n = key.cipher.processBytes(data, 0, len, buf, 0);
            if (finish) {
                n += key.cipher.doFinal(buf, n);
            }
            return put(Arrays.copyOf(buf, n), out, outLen);
        } catch (InvalidCipherTextException e) {
            return SAR_DECRYPTPADERR;
        } catch (DataLengthException e) {
            return SAR_INDATALENERR;
        }
    }

    private int sm4Init(long hKey, BlockCipherParam param, boolean encrypt) {
        SymKey key = get(hKey, SymKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        BlockCipher engine = new SM4Engine();
        KeyParameter keyParam = new KeyParameter(key.key);
        if (key.algId == SGD_SM4_CBC) {
            engine = CBCBlockCipher.newInstance(engine);
        }
        key.cipher = param.paddingType == 1 ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding())
                : new DefaultBufferedBlockCipher(engine);
        key.cipher.init(encrypt, key.algId == SGD_SM4_CBC ? new ParametersWithIV(keyParam, param.iv, 0, 16) : keyParam);
        return SAR_OK;
    }

    private int usedSpace() {
        return apps.values().stream().flatMap(a -> a.files.values().stream()).mapToInt(f -> f.data.length).sum();
    }

    private void unlockPins(int role, byte[] newPin) {
        for (App app : apps.values()) {
            app.pins[role].value = newPin;
            app.pins[role].remain = app.pins[role].max;
        }
    }

    // ---------------------------------------------------------------- device

    @Override
    public int SetLabel(long hDev, byte[] szLabel) {
        label = name(szLabel);
        return SAR_OK;
    }

    @Override
    public int GetDevInfo(long hDev, DevInfo info) {
        info.version = VERSION.clone();
        info.manufacturer = param.manufacturer;
        info.issuer = param.manufacturer;
        info.label = label;
        info.serialNumber = param.uniqueID;
        info.hwVersion = VERSION.clone();
        info.firmwareVersion = VERSION.clone();
        info.algSymCap = SGD_SM4_ECB | SGD_SM4_CBC;
        info.algAsymCap = SGD_RSA | SGD_SM2_1 | SGD_SM2_2 | SGD_SM2_3;
        info.algHashCap = SGD_SM3;
        info.devAuthAlgId = SGD_SM4_ECB;
        info.totalSpace = TOTAL_SPACE;
        info.freeSpace = TOTAL_SPACE - usedSpace();
        info.maxEccBufferSize = MAX_BUFFER_SIZE;
        info.maxBufferSize = MAX_BUFFER_SIZE;
        return SAR_OK;
    }

    @Override
    public int LockDev(long hDev, int ulTimeOut) {
        if (locked) {
            return SAR_FAIL;
        }
        locked = true;
        return SAR_OK;
    }

    @Override
    public int UnlockDev(long hDev) {
        locked = false;
        return SAR_OK;
    }

    @Override
    public int Transmit(long hDev, byte[] pbCommand, int ulCommandLen, byte[] pbData, int[] pulDataLen) {
        // No command reaches a card here: the first ulCommandLen command bytes come back with 0x90
        // 0x00 appended, whereas SKF's Transmit returns the device's own response.
        return put(concat(Arrays.copyOf(pbCommand, ulCommandLen), new byte[]{(byte) 0x90, 0x00}), pbData, pulDataLen);
    }

    @Override
    public int ChangeDevAuthKey(long hDev, byte[] pbKeyValue, int ulKeyLen) {
        if (!devAuthenticated) {
            return SAR_FAIL;
        }
        authKey = Arrays.copyOf(pbKeyValue, ulKeyLen);
        return SAR_OK;
    }

    @Override
    public int DevAuth(long hDev, byte[] pbAuthData, int ulLen) {
        devAuthenticated = lastRandom != null
                && Arrays.equals(sm4Ecb(true, authKey, Arrays.copyOf(lastRandom, 16)), Arrays.copyOf(pbAuthData, ulLen));
        return devAuthenticated ? SAR_OK : SAR_FAIL;
    }

    // ---------------------------------------------------------------- applications and PINs

    @Override
    public int CreateApplication(long hDev, byte[] szAppName, byte[] szAdminPin, int dwAdminPinRetryCount, byte[] szUserPin,
                                 int dwUserPinRetryCount, int dwCreateFileRights, long[] phApplication) {
        // dwCreateFileRights is ignored, so CreateFile never checks whether the caller may create
        // files, unlike an SKF device.
        if (apps.containsKey(name(szAppName))) {
            return SAR_APPLICATION_EXISTS;
        }
        App app = new App();
        app.pins[0] = new Pin(szAdminPin, dwAdminPinRetryCount);
        app.pins[USER_TYPE] = new Pin(szUserPin, dwUserPinRetryCount);
        apps.put(name(szAppName), app);
        handle(app, phApplication);
        return SAR_OK;
    }

    @Override
    public int EnumApplication(long hDev, byte[] szAppName, int[] pulSize) {
        return list(apps.keySet(), szAppName, pulSize);
    }

    @Override
    public int DeleteApplication(long hDev, byte[] szAppName) {
        return apps.remove(name(szAppName)) == null ? SAR_APPLICATION_NOT_EXISTS : SAR_OK;
    }

    @Override
    public int OpenApplication(long hDev, byte[] szAppName, long[] phApplication) {
        App app = apps.get(name(szAppName));
        if (app == null) {
            return SAR_APPLICATION_NOT_EXISTS;
        }
        handle(app, phApplication);
        return SAR_OK;
    }

    @Override
    public int CloseApplication(long hApplication) {
        return handles.remove(hApplication) instanceof App ? SAR_OK : SAR_INVALIDHANDLEERR;
    }

    @Override
    public int ChangePIN(long hApplication, int ulPINType, byte[] szOldPin, byte[] szNewPin, int[] pulRetryCount) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!pinType(ulPINType)) {
            return SAR_USER_TYPE_INVALID;
        }
        int result = check(app.pins[ulPINType], szOldPin, pulRetryCount);
        if (result == SAR_OK) {
            app.pins[ulPINType].value = szNewPin;
        }
        return result;
    }

    @Override
    public int GetPINInfo(long hApplication, int ulPINType, int[] pulMaxRetryCount, int[] pulRemainRetryCount, int[] pbDefaultPin) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!pinType(ulPINType)) {
            return SAR_USER_TYPE_INVALID;
        }
        Pin pin = app.pins[ulPINType];
        pulMaxRetryCount[0] = pin.max;
        pulRemainRetryCount[0] = pin.remain;
        pbDefaultPin[0] = Arrays.equals(pin.value, pin.initial) ? 1 : 0;
        return SAR_OK;
    }

    @Override
    public int VerifyPIN(long hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!pinType(ulPINType)) {
            return SAR_USER_TYPE_INVALID;
        }
        return check(app.pins[ulPINType], szPIN, pulRetryCount);
    }

    @Override
    public int UnblockPIN(long hApplication, byte[] szAdminPIN, byte[] szNewUserPIN, int[] pulRetryCount) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        int result = check(app.pins[0], szAdminPIN, pulRetryCount);
        if (result == SAR_OK) {
            app.pins[USER_TYPE].value = szNewUserPIN;
            app.pins[USER_TYPE].remain = app.pins[USER_TYPE].max;
        }
        return result;
    }

    @Override
    public int ClearSecureState(long hApplication) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        app.pins[0].loggedIn = app.pins[USER_TYPE].loggedIn = false;
        return SAR_OK;
    }

    // ---------------------------------------------------------------- files

    @Override
    public int CreateFile(long hApplication, byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (app.files.containsKey(name(szFileName))) {
            return SAR_FILE_ALREADY_EXIST;
        }
        FileEntry file = new FileEntry();
        file.data = new byte[ulFileSize];
        file.readRights = ulReadRights;
        file.writeRights = ulWriteRights;
        app.files.put(name(szFileName), file);
        return SAR_OK;
    }

    @Override
    public int DeleteFile(long hApplication, byte[] szFileName) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        return app.files.remove(name(szFileName)) == null ? SAR_FILE_NOT_EXIST : SAR_OK;
    }

    @Override
    public int EnumFiles(long hApplication, byte[] szFileList, int[] pulSize) {
        App app = get(hApplication, App.class);
        return app == null ? SAR_INVALIDHANDLEERR : list(app.files.keySet(), szFileList, pulSize);
    }

    private FileEntry file(long hApplication, byte[] szFileName) {
        App app = get(hApplication, App.class);
        return app == null ? null : app.files.get(name(szFileName));
    }

    private int fileMissing(long hApplication) {
        return get(hApplication, App.class) == null ? SAR_INVALIDHANDLEERR : SAR_FILE_NOT_EXIST;
    }

    @Override
    public int GetFileInfo(long hApplication, byte[] szFileName, FileAttribute pFileInfo) {
        FileEntry file = file(hApplication, szFileName);
        if (file == null) {
            return fileMissing(hApplication);
        }
        pFileInfo.fileName = name(szFileName);
        pFileInfo.fileSize = file.data.length;
        pFileInfo.readRights = file.readRights;
        pFileInfo.writeRights = file.writeRights;
        return SAR_OK;
    }

    @Override
    public int ReadFile(long hApplication, byte[] szFileName, int ulOffset, int ulSize, byte[] pbOutData, int[] pulOutLen) {
        FileEntry file = file(hApplication, szFileName);
        if (file == null) {
            return fileMissing(hApplication);
        }
        int from = Math.min(ulOffset, file.data.length);
        return put(Arrays.copyOfRange(file.data, from, from + Math.min(ulSize, file.data.length - from)), pbOutData, pulOutLen);
    }

    @Override
    public int WriteFile(long hApplication, byte[] szFileName, int ulOffset, byte[] pbData, int ulSize) {
        FileEntry file = file(hApplication, szFileName);
        if (file == null) {
            return fileMissing(hApplication);
        }
        // The file's readRights and writeRights are stored but never checked on read or write, so
        // any caller may access any file here; an SKF device refuses access that those rights do
        // not grant.
        if (ulSize > pbData.length || ulOffset + ulSize > file.data.length) {
            return SAR_INDATALENERR;
        }
        System.arraycopy(pbData, 0, file.data, ulOffset, ulSize);
        return SAR_OK;
    }

    // ---------------------------------------------------------------- containers

    @Override
    public int CreateContainer(long hApplication, byte[] szContainerName, long[] phContainer) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (app.containers.containsKey(name(szContainerName))) {
            return SAR_FAIL;
        }
        Container container = new Container(app);
        app.containers.put(name(szContainerName), container);
        handle(container, phContainer);
        return SAR_OK;
    }

    @Override
    public int DeleteContainer(long hApplication, byte[] szContainerName) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        return app.containers.remove(name(szContainerName)) == null ? SAR_FAIL : SAR_OK;
    }

    @Override
    public int EnumContainer(long hApplication, byte[] szContainerName, int[] pulSize) {
        App app = get(hApplication, App.class);
        return app == null ? SAR_INVALIDHANDLEERR : list(app.containers.keySet(), szContainerName, pulSize);
    }

    @Override
    public int OpenContainer(long hApplication, byte[] szContainerName, long[] phContainer) {
        App app = get(hApplication, App.class);
        if (app == null) {
            return SAR_INVALIDHANDLEERR;
        }
        Container container = app.containers.get(name(szContainerName));
        if (container == null) {
            return SAR_FAIL;
        }
        handle(container, phContainer);
        return SAR_OK;
    }

    @Override
    public int CloseContainer(long hContainer) {
        return handles.remove(hContainer) instanceof Container ? SAR_OK : SAR_INVALIDHANDLEERR;
    }

    @Override
    public int GetContainerType(long hContainer, int[] pulContainerType) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        Object pair = c.signPair != null ? c.signPair : c.encPair;
        pulContainerType[0] = pair instanceof KeyPair ? 1 : pair instanceof AsymmetricCipherKeyPair ? 2 : 0;
        return SAR_OK;
    }

    @Override
    public int ImportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int ulCertLen) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        c.certs[bSignFlag != 0 ? 1 : 0] = Arrays.copyOf(pbCert, ulCertLen);
        return SAR_OK;
    }

    @Override
    public int ExportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] cert = c.certs[bSignFlag != 0 ? 1 : 0];
        return cert == null ? SAR_CERTNOTFOUNTERR : put(cert, pbCert, pulCertLen);
    }

    // ---------------------------------------------------------------- random and RSA

    @Override
    public int GenRandom(long hDev, byte[] pbRandom, int ulRandomLen) {
        byte[] value = new byte[ulRandomLen];
        random.nextBytes(value);
        lastRandom = value;
        return put(value, pbRandom, new int[1]);
    }

    @Override
    public int GenExtRSAKey(long hDev, int ulBitsLen, RsaPrivateKeyBlob pBlob) {
        if (ulBitsLen != 1024 && ulBitsLen != 2048) {
            return SAR_MODULUSLENERR;
        }
        try {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsaGenerate(ulBitsLen).getPrivate();
            pBlob.algID = SGD_RSA;
            pBlob.bitLen = ulBitsLen;
            pBlob.modulus = field(key.getModulus(), 256);
            pBlob.publicExponent = field(key.getPublicExponent(), 4);
            pBlob.privateExponent = field(key.getPrivateExponent(), 256);
            pBlob.prime1 = field(key.getPrimeP(), 128);
            pBlob.prime2 = field(key.getPrimeQ(), 128);
            pBlob.prime1Exponent = field(key.getPrimeExponentP(), 128);
            pBlob.prime2Exponent = field(key.getPrimeExponentQ(), 128);
            pBlob.coefficient = field(key.getCrtCoefficient(), 128);
            return SAR_OK;
        } catch (GeneralSecurityException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int GenRSAKeyPair(long hContainer, int ulBitsLen, RsaPublicKeyBlob pBlob) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (ulBitsLen != 1024 && ulBitsLen != 2048) {
            return SAR_MODULUSLENERR;
        }
        try {
            KeyPair pair = rsaGenerate(ulBitsLen);
            c.signPair = pair;
            rsaBlob((RSAPublicKey) pair.getPublic(), pBlob);
            return SAR_OK;
        } catch (GeneralSecurityException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int ImportRSAKeyPair(long hContainer, int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen,
                                byte[] pbEncryptedData, int ulEncryptedDataLen) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!loggedIn(c)) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (!(c.signPair instanceof KeyPair)) {
            return SAR_KEYNOTFOUNTERR;
        }
        try {
            byte[] key = rsaPkcs1(Cipher.DECRYPT_MODE, ((KeyPair) c.signPair).getPrivate(), Arrays.copyOf(pbWrappedKey, ulWrappedKeyLen));
            ByteBuffer data = ByteBuffer.wrap(sm4Ecb(false, key, Arrays.copyOf(pbEncryptedData, ulEncryptedDataLen)))
                    .order(ByteOrder.LITTLE_ENDIAN);
            RsaPrivateKeyBlob blob = new RsaPrivateKeyBlob();
            blob.algID = data.getInt();
            blob.bitLen = data.getInt();
            for (byte[] f : new byte[][]{blob.modulus, blob.publicExponent, blob.privateExponent, blob.prime1,
                    blob.prime2, blob.prime1Exponent, blob.prime2Exponent, blob.coefficient}) {
                data.get(f);
            }
            c.encPair = rsaPair(blob);
            return SAR_OK;
        } catch (GeneralSecurityException | RuntimeException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int RSASignData(long hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!loggedIn(c)) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (!(c.signPair instanceof KeyPair)) {
            return SAR_KEYNOTFOUNTERR;
        }
        try {
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(((KeyPair) c.signPair).getPrivate());
            signer.update(pbData, 0, ulDataLen);
            return put(signer.sign(), pbSignature, pulSignLen);
        } catch (GeneralSecurityException e) {
            return SAR_INDATALENERR;
        }
    }

    @Override
    public int RSAVerify(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature, int ulSignLen) {
        try {
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(rsaPublic(pRSAPubKeyBlob));
            verifier.update(pbData, 0, ulDataLen);
            return verifier.verify(pbSignature, 0, ulSignLen) ? SAR_OK : SAR_FAIL;
        } catch (GeneralSecurityException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int RSAExportSessionKey(long hContainer, int ulAlgId, RsaPublicKeyBlob pPubKey, byte[] pbData, int[] pulDataLen,
                                   long[] phSessionKey) {
        if (get(hContainer, Container.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] key = newSessionKey();
        try {
            int result = put(rsaPkcs1(Cipher.ENCRYPT_MODE, rsaPublic(pPubKey), key), pbData, pulDataLen);
            return result == SAR_OK ? addKey(key, ulAlgId, phSessionKey) : result;
        } catch (GeneralSecurityException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int ExtRSAPubKeyOperation(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput,
                                     int[] pulOutputLen) {
        return rsaRaw(pRSAPubKeyBlob.bitLen, pRSAPubKeyBlob.modulus, pRSAPubKeyBlob.publicExponent, pbInput, ulInputLen,
                pbOutput, pulOutputLen);
    }

    @Override
    public int ExtRSAPriKeyOperation(long hDev, RsaPrivateKeyBlob pRSAPriKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput,
                                     int[] pulOutputLen) {
        return rsaRaw(pRSAPriKeyBlob.bitLen, pRSAPriKeyBlob.modulus, pRSAPriKeyBlob.privateExponent, pbInput, ulInputLen,
                pbOutput, pulOutputLen);
    }

    // ---------------------------------------------------------------- SM2

    @Override
    public int GenECCKeyPair(long hContainer, int ulAlgId, EccPublicKeyBlob pBlob) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        c.signPair = sm2Generate();
        eccBlob(publicOf(c.signPair).getQ(), pBlob);
        return SAR_OK;
    }

    @Override
    public int ImportECCKeyPair(long hContainer, EnvelopedKeyBlob pEnvelopedKeyBlob) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!loggedIn(c)) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (!(c.signPair instanceof AsymmetricCipherKeyPair)) {
            return SAR_KEYNOTFOUNTERR;
        }
        try {
            byte[] key = sm2Decrypt(privateOf(c.signPair), pEnvelopedKeyBlob.eccCipherBlob);
            byte[] priv = sm4Ecb(false, key, pEnvelopedKeyBlob.encryptedPriKey);
            c.encPair = new AsymmetricCipherKeyPair(eccPublic(pEnvelopedKeyBlob.pubKey), eccPrivate(priv));
            return SAR_OK;
        } catch (InvalidCipherTextException | RuntimeException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int ECCSignData(long hContainer, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!loggedIn(c)) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (!(c.signPair instanceof AsymmetricCipherKeyPair)) {
            return SAR_KEYNOTFOUNTERR;
        }
        return sm2Sign(privateOf(c.signPair), pbData, ulDataLen, pSignature);
    }

    @Override
    public int ECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return sm2Verify(pECCPubKeyBlob, pbData, ulDataLen, pSignature);
    }

    @Override
    public int ECCExportSessionKey(long hContainer, int ulAlgId, EccPublicKeyBlob pPubKey, EccCipherBlob pData, long[] phSessionKey) {
        if (get(hContainer, Container.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] key = newSessionKey();
        try {
            sm2Encrypt(eccPublic(pPubKey), key, pData);
            return addKey(key, ulAlgId, phSessionKey);
        } catch (InvalidCipherTextException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int ExtECCEncrypt(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbPlainText, int ulPlainTextLen, EccCipherBlob pCipherText) {
        try {
            sm2Encrypt(eccPublic(pECCPubKeyBlob), Arrays.copyOf(pbPlainText, ulPlainTextLen), pCipherText);
            return SAR_OK;
        } catch (InvalidCipherTextException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int ExtECCDecrypt(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, EccCipherBlob pCipherText, byte[] pbPlainText, int[] pulPlainTextLen) {
        try {
            return put(sm2Decrypt(eccPrivate(pECCPriKeyBlob.privateKey), pCipherText), pbPlainText, pulPlainTextLen);
        } catch (InvalidCipherTextException e) {
            return SAR_FAIL;
        }
    }

    @Override
    public int ExtECCSign(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return sm2Sign(eccPrivate(pECCPriKeyBlob.privateKey), pbData, ulDataLen, pSignature);
    }

    @Override
    public int ExtECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return sm2Verify(pECCPubKeyBlob, pbData, ulDataLen, pSignature);
    }

    @Override
    public int GenerateAgreementDataWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen,
                                            long[] phAgreementHandle) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!(c.signPair instanceof AsymmetricCipherKeyPair)) {
            return SAR_KEYNOTFOUNTERR;
        }
        AsymmetricCipherKeyPair temp = sm2Generate();
        eccBlob(publicOf(temp).getQ(), pTempECCPubKeyBlob);
        handle(new Agreement(c, ulAlgId, temp, Arrays.copyOf(pbID, ulIDLen)), phAgreementHandle);
        return SAR_OK;
    }

    @Override
    public int GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPubKeyBlob,
                                                  EccPublicKeyBlob pSponsorTempECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob,
                                                  byte[] pbID, int ulIDLen, byte[] pbSponsorID, int ulSponsorIDLen, long[] phKeyHandle) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!(c.signPair instanceof AsymmetricCipherKeyPair)) {
            return SAR_KEYNOTFOUNTERR;
        }
        AsymmetricCipherKeyPair temp = sm2Generate();
        eccBlob(publicOf(temp).getQ(), pTempECCPubKeyBlob);
        byte[] key = sm2Agree(false, c.signPair, temp, Arrays.copyOf(pbID, ulIDLen), pSponsorECCPubKeyBlob,
                pSponsorTempECCPubKeyBlob, Arrays.copyOf(pbSponsorID, ulSponsorIDLen));
        return addKey(key, ulAlgId, phKeyHandle);
    }

    @Override
    public int GenerateKeyWithECC(long hAgreementHandle, EccPublicKeyBlob pECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID,
                                  int ulIDLen, long[] phKeyHandle) {
        Agreement a = get(hAgreementHandle, Agreement.class);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] key = sm2Agree(true, a.container.signPair, a.temp, a.id, pECCPubKeyBlob, pTempECCPubKeyBlob,
                Arrays.copyOf(pbID, ulIDLen));
        return addKey(key, a.algId, phKeyHandle);
    }

    @Override
    public int ExportPublicKey(long hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        Object pair = bSignFlag != 0 ? c.signPair : c.encPair;
        if (pair instanceof KeyPair) {
            RsaPublicKeyBlob blob = rsaBlob((RSAPublicKey) ((KeyPair) pair).getPublic(), new RsaPublicKeyBlob());
            return put(ByteBuffer.allocate(268).order(ByteOrder.LITTLE_ENDIAN).putInt(blob.algID).putInt(blob.bitLen)
                    .put(blob.modulus).put(blob.publicExponent).array(), pbBlob, pulBlobLen);
        }
        if (pair instanceof AsymmetricCipherKeyPair) {
            EccPublicKeyBlob blob = eccBlob(publicOf(pair).getQ(), new EccPublicKeyBlob());
            return put(ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN).putInt(blob.bitLen)
                    .put(blob.xCoordinate).put(blob.yCoordinate).array(), pbBlob, pulBlobLen);
        }
        return SAR_KEYNOTFOUNTERR;
    }

    @Override
    public int ImportSessionKey(long hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen, long[] phKey) {
        Container c = get(hContainer, Container.class);
        if (c == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!loggedIn(c)) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        try {
            byte[] key;
            if (c.encPair instanceof KeyPair) {
                key = rsaPkcs1(Cipher.DECRYPT_MODE, ((KeyPair) c.encPair).getPrivate(), Arrays.copyOf(pbWrapedData, ulWrapedLen));
            } else if (c.encPair instanceof AsymmetricCipherKeyPair) {
                ByteBuffer data = ByteBuffer.wrap(pbWrapedData, 0, ulWrapedLen).order(ByteOrder.LITTLE_ENDIAN);
                EccCipherBlob blob = new EccCipherBlob();
                data.get(blob.xCoordinate).get(blob.yCoordinate).get(blob.hash);
                blob.cipherLen = data.getInt();
                blob.cipher = new byte[blob.cipherLen];
                data.get(blob.cipher);
                key = sm2Decrypt(privateOf(c.encPair), blob);
            } else {
                return SAR_KEYNOTFOUNTERR;
            }
            return addKey(key, ulAlgId, phKey);
        } catch (GeneralSecurityException | InvalidCipherTextException | RuntimeException e) {
            return SAR_FAIL;
        }
    }

    // ---------------------------------------------------------------- SM4, SM3 and MAC

    @Override
    public int SetSymmKey(long hDev, byte[] pbKey, int ulAlgID, long[] phKey) {
        return addKey(pbKey.clone(), ulAlgID, phKey);
    }

    @Override
    public int EncryptInit(long hKey, BlockCipherParam EncryptParam) {
        return sm4Init(hKey, EncryptParam, true);
    }

    @Override
    public int Encrypt(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) {
        return sm4Run(hKey, pbData, ulDataLen, true, pbEncryptedData, pulEncryptedLen);
    }

    @Override
    public int EncryptUpdate(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) {
        return sm4Run(hKey, pbData, ulDataLen, false, pbEncryptedData, pulEncryptedLen);
    }

    @Override
    public int EncryptFinal(long hKey, byte[] pbEncryptedData, int[] pulEncryptedLen) {
        return sm4Run(hKey, new byte[0], 0, true, pbEncryptedData, pulEncryptedLen);
    }

    @Override
    public int DecryptInit(long hKey, BlockCipherParam DecryptParam) {
        return sm4Init(hKey, DecryptParam, false);
    }

    @Override
    public int Decrypt(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) {
        return sm4Run(hKey, pbEncryptedData, ulEncryptedLen, true, pbData, pulDataLen);
    }

    @Override
    public int DecryptUpdate(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) {
        return sm4Run(hKey, pbEncryptedData, ulEncryptedLen, false, pbData, pulDataLen);
    }

    @Override
    public int DecryptFinal(long hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen) {
        return sm4Run(hKey, new byte[0], 0, true, pbDecryptedData, pulDecryptedDataLen);
    }

    @Override
    public int DigestInit(long hDev, int ulAlgID, EccPublicKeyBlob pPubKey, byte[] pucID, int ulIDLen, long[] phHash) {
        if (ulAlgID != SGD_SM3) {
            return SAR_NOTSUPPORTYETERR;
        }
        SM3Digest digest = new SM3Digest();
        if (pPubKey.bitLen == 256) {
            digest.update(sm2Z(pPubKey, pucID, ulIDLen), 0, 32);
        }
        handle(digest, phHash);
        return SAR_OK;
    }

    @Override
    public int Digest(long hHash, byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen) {
        int result = DigestUpdate(hHash, pbData, ulDataLen);
        return result == SAR_OK ? DigestFinal(hHash, pbHashData, pulHashLen) : result;
    }

    @Override
    public int DigestUpdate(long hHash, byte[] pbData, int ulDataLen) {
        SM3Digest digest = get(hHash, SM3Digest.class);
        if (digest == null) {
            return SAR_INVALIDHANDLEERR;
        }
        digest.update(pbData, 0, ulDataLen);
        return SAR_OK;
    }

    @Override
    public int DigestFinal(long hHash, byte[] pHashData, int[] pulHashLen) {
        SM3Digest digest = get(hHash, SM3Digest.class);
        if (digest == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return put(hash, pHashData, pulHashLen);
    }

    @Override
    public int MacInit(long hKey, BlockCipherParam pMacParam, long[] phMac) {
        SymKey key = get(hKey, SymKey.class);
        if (key == null) {
            return SAR_INVALIDHANDLEERR;
        }
        CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 128);
        mac.init(new ParametersWithIV(new KeyParameter(key.key), pMacParam.iv, 0, 16));
        handle(mac, phMac);
        return SAR_OK;
    }

    @Override
    public int Mac(long hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacLen) {
        int result = MacUpdate(hMac, pbData, ulDataLen);
        return result == SAR_OK ? MacFinal(hMac, pbMacData, pulMacLen) : result;
    }

    @Override
    public int MacUpdate(long hMac, byte[] pbData, int ulDataLen) {
        CBCBlockCipherMac mac = get(hMac, CBCBlockCipherMac.class);
        if (mac == null) {
            return SAR_INVALIDHANDLEERR;
        }
        mac.update(pbData, 0, ulDataLen);
        return SAR_OK;
    }

    @Override
    public int MacFinal(long hMac, byte[] pbMacData, int[] pulMacDataLen) {
        CBCBlockCipherMac mac = get(hMac, CBCBlockCipherMac.class);
        if (mac == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] value = new byte[16];
        mac.doFinal(value, 0);
        return put(value, pbMacData, pulMacDataLen);
    }

    @Override
    public int CloseHandle(long hHandle) {
        Object value = handles.get(hHandle);
        if (value instanceof SymKey || value instanceof SM3Digest || value instanceof CBCBlockCipherMac || value instanceof Agreement) {
            handles.remove(hHandle);
            return SAR_OK;
        }
        return SAR_INVALIDHANDLEERR;
    }

    // ---------------------------------------------------------------- extensions

    @Override
    public int XdjaUnlockPin(int role, byte[] key, byte[] newPin) {
        if (!pinType(role)) {
            return SAR_USER_TYPE_INVALID;
        }
        if (!Arrays.equals(key, authKey)) {
            return SAR_FAIL;
        }
        unlockPins(role, newPin);
        return SAR_OK;
    }

    @Override
    public int XdjaUnlockPinUseUsn(int role, byte[] usn, byte[] usnlockCode, byte[] newPin) {
        if (!name(usn).equals(param.uniqueID)) {
            return SAR_FAIL;
        }
        return XdjaUnlockPin(role, usnlockCode, newPin);
    }

    @Override
    public String XdjaGetCosInfo() {
        return param.manufacturer + " " + param.uniqueID + " COS " + VERSION[0] + "." + VERSION[1];
    }
}
