/*
 * Wraps a remote chip service, reached through the ISkfChip binder, as one Java facade for device,
 * application, file, container, key, cipher, digest, MAC and handle calls. Methods that take
 * arrays or objects first check them with isEmpty and return SKF_PARAM_ERROR without touching the
 * binder. Otherwise they forward to the binder, passing one-element arrays as out-parameters, and
 * map any exception to -1 through handleException. Results come back as a bare status or as a Pair
 * of status and output. Handles link the calls: application handles feed file and container calls,
 * container handles feed key calls, and key, hash and MAC handles drive the Init, Update and Final
 * sequences.
 */
package com.ralvalor.multichip.param;

import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.multichip.ISkfChip;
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

import static com.ralvalor.multichip.jar.MultiChipJar.SKF_PARAM_ERROR;

/**
 * 该类提供底层操作，例如rsa、ecc、密钥协商等。
 */
public class SuperChip {

    /**
     * Device handle passed as the first argument of every device-level call, such as label, info,
     * lock, transmit, application, random, external-key, symmetric-key and digest-init calls. It
     * starts at 0, and the methods forward whatever value it holds without changing it.
     */
    private long hDev = 0;

    /**
     * Binder proxy shared by every remote call in the class. The death recipient registered in the
     * constructor sets it to null once the remote process dies. After that, each method that
     * reaches the binder dereferences null. The NullPointerException lands in that method's catch
     * block, so the method reports -1 instead of invoking a dead proxy.
     */
    private ISkfChip skfChipBinder = null;

    /**
     * Common failure path for the catch blocks: it prints the stack trace and yields -1. A
     * RemoteException, a dead binder, and a runtime error thrown inside a try (for example by
     * System.arraycopy) all reach callers as this same status.
     */
    private int handleException(Exception e) {
        e.printStackTrace();
        return -1;
    }

    /**
     * 用于创建SuperChip，binder为null时返回null。
     */
    public final static class Builder {
        /**
         * The SuperChip constructor is private, so instances come from here. A null binder yields
         * null rather than an instance, which keeps the constructor from ever seeing null. Callers
         * must check the returned value before calling any method on it.
         */
        public SuperChip build(ISkfChip skfChipBinder) {
            if (skfChipBinder == null) {
                return null;
            }
            return new SuperChip(skfChipBinder);
        }
    }

    // 任一参数为null或为空字节数组时返回true
    private boolean isEmpty(Object... objects) {
        // Checks arguments from left to right and stops at the first failing one. Byte arrays fail
        // on null or zero length. Every other type, such as a key blob or BlockCipherParam, fails
        // only on null, so an object with empty fields passes. Example: isEmpty(cmd, new byte[0])
        // returns true at the second element, while isEmpty(new byte[]{1}) returns false.
        for(Object object:objects){
            if(object==null){
                return true;
            }
            if((object instanceof byte[]) && ((byte[])object).length==0){
                return true;
            }
        }
        return false;
    }

    private SuperChip(ISkfChip binder) {
        this.skfChipBinder = binder;
        try {
            // Registers a death recipient on the underlying IBinder so that the shared field is
            // cleared when the service dies; the flags argument is passed as 1. If linking throws,
            // for example because the service is already gone, the exception is only printed and
            // the instance keeps the binder it was given.
            this.skfChipBinder.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    // Clearing the field makes later calls fail locally, through the
                    // NullPointerException caught in each method, rather than through a call on a
                    // dead proxy.
                    skfChipBinder = null;
                }
            }, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******************************设备管理*********************************/

    /**
     * 模块设置标签
     *
     * @return 如果无错误发生，则返回SAR_OK，参数为空时返回-60003，发生异常时返回-1，否则返回相应的错误码。
     */
    public int SetLabel(byte[] szLabel) {
        // SKF_PARAM_ERROR (-60003) is the code for empty input and is returned before any remote
        // call. Other negative results come either from handleException (-1) or from the chip.
        if (this.isEmpty(szLabel)) {
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            // The label bytes go to the service as given, with no separate length argument.
            result = this.skfChipBinder.SetLabel(hDev, szLabel);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 获取模块信息信息
     *
     * @return 如果无错误发生，则返回SAR_ OK及获取的模块信息数据， 否则返回错误码。
     */
    public Pair<Integer, DevInfo> GetDevInfo() {
        int result = 0;
        // The DevInfo is an out-parameter that the service fills. It is returned even when the
        // status is non-zero or an exception occurred, so callers must check the first element of
        // the Pair before reading its fields.
        DevInfo pDevInfo = new DevInfo();
        try {
            result = this.skfChipBinder.GetDevInfo(hDev, pDevInfo);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pDevInfo);
    }

    /**
     * 锁定/强制解锁模块
     *
     * @param ulTimeOut 超时时间。
     * @return 如果无错误发生，则返回SAR_OK， 否则返回相应的错误码。
     */
    public int LockDev(int ulTimeOut) {
        int result = 0;
        try {
            // The timeout is forwarded unchanged; no range check is made here, so 0 and negative
            // values reach the service as they are.
            result = this.skfChipBinder.LockDev(hDev, ulTimeOut);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 解锁模块
     *
     * @return 如果无错误发生，则返回SAR_OK， 否则返回相应的错误码。
     */
    public int UnlockDev() {
        int result = 0;
        try {
            // Counterpart of LockDev, acting on the same device handle.
            result = this.skfChipBinder.UnlockDev(hDev);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 传输应用协议数据
     *
     * @param pbCommand    命令数据包
     * @param ulCommandLen 命令数据包长度
     * @param pbData       接收命令执行应答的缓冲区。
     * @return 如果无错误发生，则返回SAR_OK， 否则返回错误码。
     */
    public int Transmit(byte[] pbCommand, int ulCommandLen, byte[] pbData) {
        // Both the command and the response buffer must be present and non-empty. ulCommandLen is
        // forwarded as given and is not compared with pbCommand.length.
        if(this.isEmpty(pbCommand,pbData)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        // The response capacity is passed as the full buffer length in a one-element array, which
        // lets the service write back a reply length. That written length is not returned, so
        // callers get only the status and find the reply inside pbData itself.
        int[] pulDataLen = {pbData.length};
        try {
            result = this.skfChipBinder.Transmit(hDev, pbCommand, ulCommandLen, pbData, pulDataLen);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 更改模块认证密钥。
     *
     * @param pbKeyValue 新密钥缓冲区。
     * @return 如果无错误发生，则返回SAR_ OK。 否则返回错误码。
     */
    public int ChangeDevAuthKey(byte[] pbKeyValue) {
        if (this.isEmpty(pbKeyValue)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        // The key length always equals the whole array length, so callers cannot send only a
        // prefix of a larger buffer.
        int ulKeyLen = pbKeyValue.length;
        try {
            result = this.skfChipBinder.ChangeDevAuthKey(hDev, pbKeyValue,ulKeyLen);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 设备外部认证
     *
     * @param pbAuthData 来自应用的认证数据。
     * @return 如果无错误发生，则返回SAR_ OK。 否则返回错误码。
     */
    public int DevAuth(byte[] pbAuthData) {
        if (this.isEmpty(pbAuthData)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        // As with the key change, the length sent is the full array length of the authentication
        // data.
        int ulLen = pbAuthData.length;
        try {
            result = this.skfChipBinder.DevAuth(hDev, pbAuthData, ulLen);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /*******************************应用管理*********************************/

    /**
     * 修改PIN码
     *
     * @param hApplication 应用句柄。
     * @param ulPINType    PIN 类型，可以是ADMIN_TYPE 或USER_TYPE。
     * @param szOldPin     PIN 码
     * @param szNewPin     新PIN 码。
     * @return 如果无错误发生，则返回SAR_ OK及剩余重试次数，否则返回错误码。参数为空时剩余重试次数为null。
     */
    public Pair<Integer, Integer> ChangePIN(long hApplication, int ulPINType, byte[] szOldPin, byte[] szNewPin) {
        // A null second element occurs only on this early return. That lets callers tell a
        // parameter failure apart from a failed call, which still carries a count.
        if (this.isEmpty(szOldPin,szNewPin)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Receives the remaining retries. It stays 0 if the call throws, so a count of 0 paired
        // with -1 does not mean the PIN is exhausted.
        int[] pulRetryCount = new int[]{0};
        try {
            result = this.skfChipBinder.ChangePIN(hApplication, ulPINType, szOldPin, szNewPin,pulRetryCount);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pulRetryCount[0]);
    }

    /**
     * 获得PIN码属性
     *
     * @param hApplication 应用句柄。
     * @param ulPINType    PIN 类型，可以是ADMIN_TYPE 或USER_TYPE。
     * @return 如果无错误发生，则返回SAR_ OK及PIN码属性（最大重试次数、剩余重试次数、默认PIN标志），否则返回错误码。
     */
    public Pair<Integer, ResultBean<Integer[]>> GetPINInfo(long hApplication, int ulPINType) {
        int result = 0;
        int[] pulMaxRetryCount = new int[]{0};
        int[] pulRemainRetryCount = new int[]{0};
        int[] pbDefaultPin = new int[]{0};
        ResultBean<Integer[]> resultBean = new ResultBean<>();
        try {
            result = this.skfChipBinder.GetPINInfo(hApplication, ulPINType, pulMaxRetryCount, pulRemainRetryCount, pbDefaultPin);
            // Packs the three out-values in a fixed order: index 0 is maximum retries, 1 is
            // remaining retries, and 2 is the default-PIN flag. This line runs whenever the remote
            // call returns, whatever status it gives. If the call throws, the bean comes back
            // without result being assigned here.
            resultBean.result = new Integer[]{pulMaxRetryCount[0],pulRemainRetryCount[0], pbDefaultPin[0]};
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,resultBean);
    }

    /**
     * 校验PIN 码
     *
     * @param hApplication 应用句柄。
     * @param ulPINType    PIN 类型，可以是ADMIN_TYPE 或USER_TYPE。
     * @param szPIN        PIN 码缓冲区。
     * @return 如果无错误发生，则返回SAR_ OK及剩余重试次数，否则返回错误码。参数为空时剩余重试次数为null。
     */
    public Pair<Integer, Integer> VerifyPIN(long hApplication, int ulPINType, byte[] szPIN) {
        if (this.isEmpty(szPIN)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Retry counter written by the service; it holds 0 when an exception is thrown before the
        // service writes it.
        int[] pulRetryCount = new int[]{0};
        try {
            result = this.skfChipBinder.VerifyPIN(hApplication, ulPINType, szPIN,pulRetryCount);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pulRetryCount[0]);
    }

    /**
     * 解锁用户PIN码
     *
     * @param hApplication   应用句柄。
     * @param szAdminPIN     管理员PIN 码
     * @param szNewUserPIN   新的用户PIN 码。
     * @return 如果无错误发生，则返回SAR_ OK及剩余重试次数，否则返回错误码。参数为空时剩余重试次数为null。
     */
    public Pair<Integer, Integer> UnblockPIN(long hApplication, byte[] szAdminPIN, byte[] szNewUserPIN) {
        if (this.isEmpty(szAdminPIN,szNewUserPIN)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Same out-parameter convention as ChangePIN: the count is valid only when the status
        // comes from the service.
        int[] pulRetryCount = new int[]{0};
        try {
            result = this.skfChipBinder.UnblockPIN(hApplication, szAdminPIN, szNewUserPIN,pulRetryCount);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pulRetryCount[0]);
    }

    /**
     * 清除应用安全状态
     *
     * @param hApplication   应用句柄。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int ClearSecureState(long hApplication) {
        int result = 0;
        try {
            // The application handle is forwarded as given; no local state changes.
            result = this.skfChipBinder.ClearSecureState(hApplication);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 创建应用。
     *
     * @param szAppName   应用名称。
     * @param szAdminPin  管理员PIN。
     * @param szUserPin   用户PIN。
     * @return 成功返回SAR_ OK及应用句柄，否则返回错误码。参数为空时应用句柄为null。
     */
    public Pair<Integer, Long> CreateApplication(byte[] szAppName, byte[] szAdminPin, int dwAdminPinRetryCount,
                                             byte[] szUserPin, int dwUserPinRetryCount,
                                             int dwCreateFileRights) {

        // The name and both PINs must be non-empty. The two retry counts and the file-creation
        // rights are forwarded without any check.
        if (this.isEmpty(szAppName,szAdminPin,szUserPin)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }

        int result = 0;
        // Receives the new application handle. That handle is what the file and container methods
        // take as hApplication, and it is 0 when the call throws.
        long[] phApplication = new long[]{0};

        try {
            result = this.skfChipBinder.CreateApplication(hDev, szAppName, szAdminPin, dwAdminPinRetryCount, szUserPin,
                    dwUserPinRetryCount, dwCreateFileRights, phApplication);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, phApplication[0]);
    }

    /**
     * 枚举应用
     *
     * @return 如果无错误发生，则返回SAR_ OK及应用名列表，否则返回错误码。
     */
    public Pair<Integer,byte[]> EnumApplication()  {
        int result = 0;
        byte[] szAppName = null;
        int[] pulSize = new int[]{0};
        try {
            // Size query: an empty array asks the service only for the needed length in
            // pulSize[0]. A non-zero status returns at once with a null list, before anything is
            // allocated.
            result = this.skfChipBinder.EnumApplication(hDev, new byte[0], pulSize);
            if (result != 0) {
                return Pair.create(result, szAppName);
            }
            // 第二次提供数据缓冲区
            szAppName = new byte[pulSize[0]];
            // Example: if the first call reports 24, a 24-byte array is allocated and filled here.
            // The bytes are returned unparsed, and a failure at this step still returns the
            // allocated array with the failing status.
            result = this.skfChipBinder.EnumApplication(hDev, szAppName, pulSize);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, szAppName);
    }

    /**
     * 删除应用
     *
     * @param szAppName  应用名称。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int DeleteApplication(byte[] szAppName) {
        if (this.isEmpty(szAppName)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            // Only the name is validated; the device handle identifies where the application is
            // deleted.
            result = this.skfChipBinder.DeleteApplication(hDev, szAppName);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 打开应用
     *
     * @param szAppName    应用名称。
     * @return 如果无错误发生，则返回SAR_ OK及应用句柄，否则返回错误码。参数为空时应用句柄为null。
     */
    public Pair<Integer, Long> OpenApplication(byte[] szAppName)  {
        if (this.isEmpty(szAppName)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        long[] phApplication = new long[]{0};
        try {
            // On success, the handle written to phApplication[0] is the one the file and container
            // methods take. On exception it is returned as 0.
            result = this.skfChipBinder.OpenApplication(hDev, szAppName, phApplication);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  phApplication[0]);
    }

    /**
     * 关闭应用
     *
     * @param hApplication 应用的句柄。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int CloseApplication(long hApplication) {
        int result = 0;
        try {
            // Releases an application handle obtained from OpenApplication or CreateApplication;
            // the value is forwarded unchecked.
            result = this.skfChipBinder.CloseApplication(hApplication);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /*******************************文件操作*********************************/

    /**
     * 建立文件
     *
     * @param hApplication   应用句柄。
     * @param szFileName     要创建的文件名称。
     * @param ulFileSize     文件大小。
     * @param ulReadRights   读文件权限。
     * @param ulWriteRights  写文件权限。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int CreateFile(long hApplication, byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights)  {
        if (this.isEmpty( szFileName)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            // Only the name is validated. The size and both rights values reach the service
            // unchanged.
            result = this.skfChipBinder.CreateFile(hApplication, szFileName, ulFileSize, ulReadRights, ulWriteRights);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 删除文件
     *
     * @param hApplication    应用句柄。
     * @param szFileName      要删除的文件名称。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int DeleteFile(long hApplication, byte[] szFileName)  {
        if (this.isEmpty( szFileName)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            // Deletion is scoped to the given application handle.
            result = this.skfChipBinder.DeleteFile(hApplication, szFileName);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 枚举文件
     *
     * @param hApplication    应用句柄。
     * @return 如果无错误发生，则返回SAR_ OK及文件名列表，否则返回错误码。
     */

    public  Pair<Integer,byte[]> EnumFiles( long hApplication)   {

        int result = 0;
        byte[] szFileList = null;
        int[] pulSize = new int[]{0};
        try {
            // Same two-step size query as EnumApplication, scoped to one application handle. A
            // non-zero first status returns a null list.
            result = this.skfChipBinder.EnumFiles(hApplication, new byte[0], pulSize);
            if (result != 0) {
                return Pair.create(result, szFileList);
            }
            // The array is sized exactly from the length reported by the first call; a reported 0
            // gives an empty array for the second call.
            szFileList = new byte[pulSize[0]];
            // 第二次提供数据缓冲区
            result = this.skfChipBinder.EnumFiles(hApplication, szFileList, pulSize);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, szFileList);
    }

    /**
     * 获取文件信息
     *
     * @param hApplication  应用句柄。
     * @param szFileName    文件名。
     * @return 如果无错误发生，则返回SAR_ OK及文件属性，否则返回错误码。参数为空时文件属性为null。
     */
    public Pair<Integer,FileAttribute> GetFileInfo(long hApplication, byte[] szFileName)  {
        if (this.isEmpty( szFileName)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // The FileAttribute out-parameter is returned whatever the status, so its fields are
        // meaningful only when the status is success.
        FileAttribute pFileInfo = new FileAttribute();
        try {
            result = this.skfChipBinder.GetFileInfo(hApplication, szFileName, pFileInfo);
        } catch (Exception e) {
            result = handleException(e);
        }

        return Pair.create(result, pFileInfo);
    }

    /**
     * 读取文件
     *
     * @param hApplication    应用句柄。
     * @param szFileName      要读取的文件名称。
     * @param ulOffset        文件读取偏移位置。
     * @param ulSize          要读取的内容大小。
     * @return 如果无错误发生，则返回SAR_ OK及读取出来的内容（按实际读取长度截取），否则返回错误码。参数为空时内容为null。
     */
    public Pair<Integer, byte[]> ReadFile(long hApplication, byte[] szFileName, int ulOffset, int ulSize)  {
        if (this.isEmpty( szFileName)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Allocated before the try, so a negative ulSize throws NegativeArraySizeException to the
        // caller instead of becoming -1.
        byte[] pbOutData = new byte[ulSize];
        int[] pulOutLen = new int[]{0};
        try {
            result = this.skfChipBinder.ReadFile(hApplication, szFileName, ulOffset, ulSize, pbOutData, pulOutLen);
            // Trims the buffer to the length the service reports. Example: ulSize 100 with
            // pulOutLen[0] at 40 gives a 40-byte copy, while a reported 100 returns the full
            // buffer. The trim runs whatever the status, so a failed read that leaves the length
            // at 0 returns an empty array.
            if(pulOutLen[0] < ulSize){
                byte[] pbOutDataTmp = new byte[pulOutLen[0]];
                System.arraycopy(pbOutData,0,pbOutDataTmp,0,pulOutLen[0]);
                pbOutData = pbOutDataTmp;

            }
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbOutData);
    }

    /**
     * 写文件
     *
     * @param hApplication     应用句柄。
     * @param szFileName       要写入的文件名称。
     * @param ulOffset         文件写入偏移位置。
     * @param pbData           要写入的内容。
     * @param ulSize           要写入的内容长度。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int WriteFile(long hApplication, byte[] szFileName, int ulOffset, byte[] pbData,  int ulSize) {
        if (this.isEmpty( szFileName,pbData)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            // ulSize is forwarded as given rather than taken from pbData.length, so a caller can
            // write just a prefix of pbData.
            result = this.skfChipBinder.WriteFile(hApplication, szFileName, ulOffset, pbData,  ulSize);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /*******************************容器管理*********************************/

    /**
     * 创建容器
     *
     * @param hApplication     应用句柄。
     * @param szContainerName  要创建的容器名称。
     * @return 成功返回SAR_ OK及容器句柄，否则返回错误码。参数为空时容器句柄为null。
     */
    public  Pair<Integer, Long> CreateContainer(long hApplication, byte[] szContainerName)  {
        if (this.isEmpty( szContainerName)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Receives the container handle that the key, certificate and agreement methods take as
        // hContainer; it is 0 if the call throws.
        long[] phContainer = new long[]{0};
        try {
            result = this.skfChipBinder.CreateContainer(hApplication, szContainerName, phContainer);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, phContainer[0]);
    }

    /**
     * 删除容器
     *
     * @param hApplication     应用句柄。
     * @param szContainerName  要删除的容器名称。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int DeleteContainer(long hApplication,  byte[] szContainerName)  {
        if (this.isEmpty( szContainerName)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            // Deletes by name within the application, not by container handle.
            result = this.skfChipBinder.DeleteContainer(hApplication, szContainerName);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 枚举容器
     *
     * @param hApplication     应用句柄。
     * @return 如果无错误发生，则返回SAR_ OK及容器列表，否则返回错误码。
     */
    public Pair<Integer,byte[]> EnumContainer(long hApplication)   {
        int result = 0;
        byte[] szContainerName = null;
        int[] pulSize = new int[]{0};

        try {
            // Same two-step size query as EnumApplication, scoped to an application handle.
            result = this.skfChipBinder.EnumContainer(hApplication, new byte[0], pulSize);
            if (result != 0) {
                return Pair.create(result, szContainerName);
            }
            // 第二次提供数据缓冲区
            szContainerName = new byte[pulSize[0]];
            // Fills the buffer sized from the first call; the raw bytes are returned without
            // parsing.
            result = this.skfChipBinder.EnumContainer(hApplication, szContainerName, pulSize);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, szContainerName);
    }

    /**
     * 打开容器
     *
     * @param hApplication     应用句柄。
     * @param szContainerName  要打开的容器名称。
     * @return 成功返回SAR_ OK及容器句柄，否则返回错误码。参数为空时容器句柄为null。
     */
    public Pair<Integer, Long> OpenContainer(long hApplication, byte[] szContainerName)  {
        if (this.isEmpty( szContainerName)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        long[] phContainer = new long[]{0};
        try {
            // On success the container handle is returned in the Pair; on exception it is 0.
            result = this.skfChipBinder.OpenContainer(hApplication, szContainerName, phContainer);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  phContainer[0]);
    }

    /**
     * 关闭容器
     *
     * @param hContainer    容器句柄。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int CloseContainer(long hContainer) {
        int result = 0;
        try {
            // Releases a container handle; the value is forwarded unchecked.
            result = this.skfChipBinder.CloseContainer(hContainer);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 获取容器类型
     *
     * @param hContainer    容器句柄。
     * @return 如果无错误发生，则返回SAR_ OK及容器类型，否则返回错误码。
     */
    public Pair<Integer,Integer> GetContainerType(long hContainer)  {
        int result = 0;
        // The type arrives as an int out-parameter and is returned without interpretation; it is 0
        // if the call throws.
        int[] pulContainerType = new int[]{0};
        try {
            result = this.skfChipBinder.GetContainerType(hContainer, pulContainerType);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pulContainerType[0]);
    }

    /**
     * 导入数字证书
     *
     * @param hContainer    容器句柄。
     * @param bSignFlag     证书是否保存在签名密钥对中。
     * @param pbCert        要导入的数字证书内容。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */

    public int ImportCertificate(long hContainer, int bSignFlag, byte[] pbCert)  {
        if (this.isEmpty(pbCert)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        // The certificate length comes from the array. bSignFlag is forwarded as the int the
        // service expects, choosing whether the certificate is stored with the signing key pair.
        int ulCertLen = pbCert.length;
        try {
            result = this.skfChipBinder.ImportCertificate(hContainer, bSignFlag, pbCert, ulCertLen);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 导出数字证书
     *
     * @param hContainer    容器句柄。
     * @param bSignFlag     TRUE 导出签名证书；FALSE 导出加密证书
     * @return 如果无错误发生，则返回SAR_ OK及证书信息，否则返回错误码。
     */
    public Pair<Integer,byte[]> ExportCertificate(long hContainer, int bSignFlag)  {
        byte[] pbCert = null;
        int[] pulCertLen = new int[]{0};
        int result = 0;

        try {
            // Size query with an empty buffer, as in the enumeration methods. A non-zero status
            // returns a null certificate.
            result = this.skfChipBinder.ExportCertificate(hContainer, bSignFlag, new byte[0], pulCertLen);
            if (result != 0) {
                return Pair.create(result, pbCert);
            }
            // Logs the size reported by the first call under the tag SuperChip, before the second
            // call allocates that many bytes.
            Log.i("SuperChip", "ExportCertificate len: " + pulCertLen[0]);
            // 第二次提供数据缓冲区
            pbCert = new byte[pulCertLen[0]];
            result = this.skfChipBinder.ExportCertificate(hContainer, bSignFlag, pbCert, pulCertLen);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbCert);
    }

    /***************************密码服务********************************/

    /**
     * 产生随机数
     *
     * @param ulRandomLen    随机数长度。
     * @return 如果无错误发生，则返回SAR_ OK及随机数内容，否则返回错误码。
     */
    public Pair<Integer,byte[]> GenRandom(int ulRandomLen)   {
        int result = 0;
        // Allocated before the try, so a negative length throws to the caller and a length of 0
        // sends an empty buffer. The array is returned untrimmed, so its length always equals
        // ulRandomLen.
        byte[] pbRandom = new byte[ulRandomLen];
        try {
            result = this.skfChipBinder.GenRandom(hDev, pbRandom,ulRandomLen);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pbRandom);
    }

    /**
     * 生成外部rsa密钥
     *
     * @param ulBitsLen    密钥模长。
     * @return 如果无错误发生，则返回SAR_ OK及RSA私钥对象，否则返回错误码。
     */
    public Pair<Integer,RsaPrivateKeyBlob> GenExtRSAKey(int ulBitsLen)   {
        int result = 0;
        // The private-key blob is filled by the service and returned with the status. It is
        // returned even when the status is non-zero.
        RsaPrivateKeyBlob pBlob = new RsaPrivateKeyBlob();
        try {
            result = this.skfChipBinder.GenExtRSAKey(hDev,  ulBitsLen, pBlob);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pBlob);
    }

    /**
     * 生成Rsa密钥对
     *
     * @param hContainer    容器句柄。
     * @param ulBitsLen    RSA 密钥长度。
     * @return 如果无错误发生，则返回SAR_ OK及RSA公钥对象，否则返回错误码。
     */
    public Pair<Integer,RsaPublicKeyBlob> GenRSAKeyPair(long hContainer,int ulBitsLen) {
        int result = 0;
        // Only the public-key blob comes back to the caller, filled by the service, together with
        // the status.
        RsaPublicKeyBlob pBlob = new RsaPublicKeyBlob();
        try {
            result = this.skfChipBinder.GenRSAKeyPair(hContainer, ulBitsLen, pBlob);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pBlob);
    }

    /**
     * 导入 RSA 密钥对，包括签名密钥对和加密密钥对。
     *
     * @param hContainer    容器句柄。
     * @param ulSymAlgId     对称密钥算法。
     * @param pbWrappedKey   使用保护公钥加密的会话密钥。
     * @param pbEncryptedData 使用会话密钥加密的RSA 密钥对。
     * @return 如果无错误发生，则返回SAR_ OK 否则返回错误码。
     */
    public int ImportRSAKeyPair(long hContainer, int ulSymAlgId, byte[] pbWrappedKey, byte[] pbEncryptedData) {
        int result = 0;
        // Both the wrapped key and the encrypted pair must be non-empty; their lengths are taken
        // from the arrays, with no range check.
        if (this.isEmpty( pbWrappedKey,pbEncryptedData)){
            return SKF_PARAM_ERROR;
        }
        int ulWrappedKeyLen = pbWrappedKey.length;
        int ulEncryptedDataLen = pbEncryptedData.length;

        try {
            result = this.skfChipBinder.ImportRSAKeyPair(hContainer, ulSymAlgId, pbWrappedKey, ulWrappedKeyLen,pbEncryptedData,ulEncryptedDataLen);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * RSA数字签名
     *
     * @param hContainer     容器句柄。
     * @param pbData         待签名的数据。
     * @return 如果无错误发生，则返回SAR_ OK及签名值，否则返回错误码。
     */

    public Pair<Integer,byte[]> RSASignData(long hContainer, byte[] pbData) {
        if (this.isEmpty( pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // Fixed-size receive buffer, room for a signature of the largest modulus (2048 bits). The
        // result is trimmed to pulSignLen.
        byte[] pbSignatureTmp = new byte[256];
        int[] pulSignLen = new int[]{0};
        byte[] pbSignature = null;
        try {
            result = this.skfChipBinder.RSASignData(hContainer, pbData, ulDataLen, pbSignatureTmp, pulSignLen);
            // The copy runs whatever the status. Example: a reported length of 128 copies the
            // first 128 bytes into a 128-byte signature. A reported length above the buffer size
            // makes arraycopy throw, so the result becomes -1 with a null signature.
            pbSignature = new byte[pulSignLen[0]];
            System.arraycopy(pbSignatureTmp, 0, pbSignature, 0, pulSignLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbSignature);
    }

    /**
     * 验证签名
     *
     * @param pRSAPubKeyBlob  RSA 公钥对象。
     * @param pbData          待验证的数据。
     * @param pbSignature    待验证的签名值。
     * @return 如果无错误发生，且签名验证成功，则返回SAR_ OK，否则返回错误码。
     */
    public int RSAVerify(RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbData, byte[] pbSignature) {
        if(this.isEmpty(pRSAPubKeyBlob,pbData,pbSignature)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        int ulDataLen = pbData.length;
        int ulSignLen = pbSignature.length;
        try {
            // Verification uses the device handle and the caller's public key, so no container is
            // involved. A mismatch is reported only through the status.
            result = this.skfChipBinder.RSAVerify(hDev, pRSAPubKeyBlob, pbData, ulDataLen,pbSignature,ulSignLen) ;
        } catch (Exception e) {

            result = handleException(e);
        }
        return result;
    }

    /**
     * 生成会话密钥并用 RSA 公钥加密导出
     *
     * @param hContainer    容器句柄。
     * @param ulAlgId        会话密钥算法标识。
     * @param pPubKey        用于加密会话密钥的RSA 公钥。
     * @return 如果无错误发生，则返回SAR_ OK及加密的会话密钥和会话密钥句柄，否则返回错误码。参数为空时结果为null。
     */
    public Pair<Integer, ResultBean<byte[]>> RSAExportSessionKey(long hContainer, int ulAlgId, RsaPublicKeyBlob pPubKey) {
        if(this.isEmpty(pPubKey)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Output buffer sized as one modulus block: bitLen 2048 gives 256 bytes. The buffer is
        // returned at that size rather than trimmed to pulDataLen.
        byte[] pbData = new byte[pPubKey.bitLen / 8];
        int[] pulDataLen = new int[]{0};

        long[] phSessionKey = new long[]{0};
        ResultBean<byte[]> resultBean = new ResultBean<>();
        try {
            result = this.skfChipBinder.RSAExportSessionKey(hContainer, ulAlgId, pPubKey, pbData, pulDataLen,phSessionKey);
            resultBean.result = pbData;
            // retHandle carries the session key handle written by the service, and is 0 if the
            // call threw before writing it.
            resultBean.retHandle = phSessionKey[0];
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, resultBean);
    }

    /**
     * 使用外部提供的 RSA 公钥进行运算
     *
     * @param pRSAPubKeyBlob   RSA 公钥对象。
     * @param pbInput          输入数据。
     * @return 如果无错误发生，则返回SAR_ OK及运算结果，否则返回错误码。参数为空时运算结果为null。
     */
    public Pair<Integer,byte[]> ExtRSAPubKeyOperation(RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbInput)  {
        if(this.isEmpty(pRSAPubKeyBlob,pbInput)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Output sized as bitLen / 8 bytes, so 1024 bits give 128. The array is returned at that
        // size whatever pulOutputLen reports.
        byte[] pbOutput = new byte[pRSAPubKeyBlob.bitLen / 8];
        int[] pulOutputLen = new int[]{0};

        try {
            result = this.skfChipBinder.ExtRSAPubKeyOperation(hDev, pRSAPubKeyBlob, pbInput, pbInput.length, pbOutput, pulOutputLen);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbOutput);
    }

    /**
     * 使用外部提供的 RSA 私钥进行运算
     *
     * @param pRSAPriKeyBlob    RSA 私钥对象。
     * @param pbInput           输入数据。
     * @return 如果无错误发生，则返回SAR_ OK及运算结果，否则返回错误码，运算结果为null。
     */
    public Pair<Integer,byte[]> ExtRSAPriKeyOperation(RsaPrivateKeyBlob pRSAPriKeyBlob, byte[] pbInput) {
        if(this.isEmpty(pRSAPriKeyBlob, pbInput)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulInputLen = pbInput.length;
        byte[] pbOutputTmp = new byte[pRSAPriKeyBlob.bitLen];
        int[] pulOutputLen = new int[]{0};
        byte[] pbOutput =null;
        try {
            result = this.skfChipBinder.ExtRSAPriKeyOperation(hDev, pRSAPriKeyBlob, pbInput, ulInputLen, pbOutputTmp, pulOutputLen);
            // A non-zero status returns null output at once; otherwise the result is trimmed to
            // the length the service reports.
            if (result != 0) {
                return Pair.create(result, null);
            }
            pbOutput = new byte[pulOutputLen[0]];
            System.arraycopy(pbOutputTmp, 0, pbOutput, 0, pulOutputLen[0]);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbOutput);
    }

    /**
     * 生成ECC签名密钥对并输出
     *
     * @param hContainer     容器句柄。
     * @param ulAlgId        算法标识。
     * @return 如果无错误发生，则返回SAR_ OK及ECC 公钥数据结构，否则返回错误码。
     */
    public Pair<Integer, EccPublicKeyBlob> GenECCKeyPair(long hContainer, int ulAlgId)  {
        int result = 0;
        // The public-key blob is filled by the service and returned whatever the status.
        EccPublicKeyBlob pBlob = new EccPublicKeyBlob();
        try {
            result = this.skfChipBinder.GenECCKeyPair(hContainer, ulAlgId, pBlob);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pBlob);
    }

    /**
     * 导入ECC 公私钥对，包括签名密钥对和加密密钥对。
     *
     * @param hContainer     容器句柄。
     * @param pEnvelopedKeyBlob    ECC 密钥数据结构。
     * @return 如果无错误发生，则返回SAR_ OK，否则返回错误码。
     */
    public int ImportECCKeyPair(long hContainer, EnvelopedKeyBlob pEnvelopedKeyBlob) {
        int result = 0;
        // Only null is rejected; the fields of the enveloped blob are not inspected here.
        if(this.isEmpty(pEnvelopedKeyBlob)){
            return SKF_PARAM_ERROR;
        }
        try {
            result = this.skfChipBinder.ImportECCKeyPair(hContainer,  pEnvelopedKeyBlob);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * ECC 数字签名。
     *
     * @param hContainer     容器句柄。
     * @param pbData         待签名的数据。
     * @return 如果无错误发生，则返回SAR_ OK及ECC签名值，否则返回错误码。参数为空时签名值为null。
     */

    public Pair<Integer,EccSignatureBlob> ECCSignData(long hContainer, byte[] pbData) {
        if(this.isEmpty( pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // The signature object is an out-parameter and is returned even on failure, so the status
        // must be checked first.
        EccSignatureBlob pSignature = new EccSignatureBlob() ;
        try {
            result = this.skfChipBinder.ECCSignData(hContainer, pbData,ulDataLen,pSignature);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pSignature);
    }

    /**
     * ECC 验证签名。
     *
     * @param pECCPubKeyBlob       ECC 公钥数据结构。
     * @param pbData               待验证的数据。
     * @param pSignature           待验证的签名值。
     * @return 如果函数调用成功且验证成功，则返回 SAR_OK，否则返回错误码。
     */
    public int ECCVerify(EccPublicKeyBlob pECCPubKeyBlob,  byte[] pbData, EccSignatureBlob pSignature)  {
        if(this.isEmpty(pECCPubKeyBlob,pbData,pSignature)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        int ulDataLen = pbData.length;

        try {
            // Verification runs on the device handle with the caller's public key, so no container
            // handle is needed.
            result = this.skfChipBinder.ECCVerify(hDev,pECCPubKeyBlob,pbData,ulDataLen,pSignature);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 生成会话密钥并用 ECC 公钥加密导出
     *
     * @param hContainer       容器句柄。
     * @param ulAlgId          会话密钥算法标识。
     * @param pPubKey          用于加密会话密钥的ECC 公钥。
     * @return 如果无错误发生，则返回SAR_ OK及会话密钥密文和会话密钥句柄，否则返回错误码，结果为null。
     */
    public Pair<Integer, ResultBean<EccCipherBlob>> ECCExportSessionKey(long hContainer, int ulAlgId, EccPublicKeyBlob pPubKey) {
        if(this.isEmpty(pPubKey)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        EccCipherBlob pData = new EccCipherBlob();
        long[] phSessionKey = new long[]{0};
        ResultBean<EccCipherBlob> resultBean = null;
        try {
            result = this.skfChipBinder.ECCExportSessionKey(hContainer,  ulAlgId,pPubKey,pData,phSessionKey);
            // Unlike RSAExportSessionKey, a failing status here yields a null bean rather than a
            // partly filled one. An exception also leaves the bean null, because it is created
            // only after success.
            if (result != 0) {
                return Pair.create(result, null);
            }
            resultBean = new ResultBean<>();
            resultBean.result = pData;
            resultBean.retHandle = phSessionKey[0];

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, resultBean);
    }

    /**
     * 采用外部提供的 ECC 公钥加密
     *
     * @param pECCPubkeyBlob       ECC 公钥数据结构。
     * @param pbPlainText          待运算的数据。
     * @return 如果无错误发生，则返回SAR_ OK及输出数据，否则返回错误码。参数为空时输出数据为null。
     */
    public Pair<Integer, EccCipherBlob> ExtECCEncrypt(EccPublicKeyBlob pECCPubkeyBlob, byte[] pbPlainText)  {
        if(this.isEmpty( pECCPubkeyBlob,pbPlainText)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulPlainTextLen = pbPlainText.length;
        // The cipher blob is filled by the service and returned whatever the status.
        EccCipherBlob pCipherText = new EccCipherBlob();
        try {
            result = this.skfChipBinder.ExtECCEncrypt(hDev, pECCPubkeyBlob, pbPlainText,ulPlainTextLen, pCipherText);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pCipherText);
    }


    /**
     * 采用外部提供的 ECC 私钥解密。
     *
     * @param pECCPriKeyBlob     ECC 私钥数据结构。
     * @param pCipherText        待运算的数据。
     * @return 如果无错误发生，则返回SAR_ OK及输出数据，否则返回错误码，输出数据为null。
     */
    public  Pair<Integer,byte[]> ExtECCDecrypt(EccPrivateKeyBlob pECCPriKeyBlob, EccCipherBlob pCipherText) {
        if(this.isEmpty( pECCPriKeyBlob,pCipherText)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        // Reserves cipherLen bytes, taken from the cipher blob, then trims to the reported
        // plaintext length. Example: cipherLen 32 with a reported length 32 gives a 32-byte
        // result.
        byte[] pbPlainTextTmp = new byte[pCipherText.cipherLen];
        int[] pulPlainTextLen = new int[]{0};
        byte[] pbPlainText = null;
        try {
            result = this.skfChipBinder.ExtECCDecrypt(hDev, pECCPriKeyBlob,pCipherText,pbPlainTextTmp,pulPlainTextLen);
            if (result != 0) {
                return Pair.create(result, null);
            }
            pbPlainText = new byte[pulPlainTextLen[0]];
            System.arraycopy(pbPlainTextTmp, 0, pbPlainText, 0, pulPlainTextLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbPlainText);
    }

    /**
     * 采用外部提供的 ECC 私钥进行签名
     *
     * @param pECCPriKeyBlob   ECC 私钥数据结构。
     * @param pbData           待做签名的数据。
     * @return 如果无错误发生，则返回SAR_ OK及签名结果，否则返回错误码。参数为空时签名结果为null。
     */
    public  Pair<Integer, EccSignatureBlob> ExtECCSign(EccPrivateKeyBlob pECCPriKeyBlob, byte[] pbData)  {
        if(this.isEmpty( pECCPriKeyBlob,pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // Signs with a caller-supplied private key on the device handle; the signature blob is
        // returned whatever the status.
        EccSignatureBlob pSignature = new EccSignatureBlob() ;
        try {
            result = this.skfChipBinder.ExtECCSign(hDev, pECCPriKeyBlob,pbData,ulDataLen,pSignature);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pSignature);
    }

    /**
     * 采用外部提供的 ECC 公钥验证
     *
     * @param pECCPubKeyBlob     ECC 公钥数据结构。
     * @param pbData             待验证的数据。
     * @param pSignature         待验证的签名结果。
     * @return 如果无错误发生且验签通过，则返回SAR_ OK，否则返回错误码。
     */
    public int ExtECCVerify(EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, EccSignatureBlob pSignature) {
        if(this.isEmpty(pECCPubKeyBlob,pbData,pSignature)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        int ulDataLen = pbData.length;
        try {
            // Like ECCVerify, but sent through the external-key entry point; only the status
            // reports the outcome.
            result = this.skfChipBinder.ExtECCVerify(hDev, pECCPubKeyBlob, pbData,ulDataLen,pSignature);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 密钥协商参数协商
     *
     * @param hContainer          容器句柄。
     * @param ulAlgId             密钥协商算法标识。
     * @param pbID                ID。
     * @return 如果无错误发生，则返回SAR_ OK及临时ECC公钥和协商句柄，否则返回错误码，结果为null。
     */
    public Pair<Integer, ResultBean<EccPublicKeyBlob>> GenerateAgreementDataWithECC(long hContainer, int ulAlgId, byte[] pbID) {
        // First step of the agreement flow. It yields a temporary public key to hand to the other
        // party and an agreement handle that GenerateKeyWithECC later consumes.
        if (this.isEmpty(pbID)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulIDLen = pbID.length;
        EccPublicKeyBlob pTempECCPubKeyBlob = new EccPublicKeyBlob();
        long[] phAgreementHandle = new long[]{0};
        ResultBean<EccPublicKeyBlob> resultBean = null;
        try {
            result = this.skfChipBinder.GenerateAgreementDataWithECC(hContainer, ulAlgId,pTempECCPubKeyBlob,pbID,ulIDLen,phAgreementHandle);
            if (result != 0) {
                return Pair.create(result, null);
            }
            resultBean = new ResultBean<>();
            // retHandle holds the agreement handle and result holds the temporary public key; both
            // are set only on a zero status.
            resultBean.retHandle = phAgreementHandle[0];
            resultBean.result = pTempECCPubKeyBlob;

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, resultBean);
    }

    /**
     * 产生协商数据并计算会话密钥
     *
     * @param hContainer              容器句柄。
     * @param ulAlgId                 密钥协商算法标识。
     * @param pSponsorECCPubKeyBlob   发起方的协商参数1。
     * @param pSponsorTempECCPubKeyBlob 发起方的协商参数2。
     * @param pbID                    响应方的ID。
     * @param pbSponsorID             发起方的ID。
     * @return 如果无错误发生，则返回SAR_ OK及接受方临时ECC公钥及密钥句柄，否则返回错误码，结果为null。
     */
    public Pair<Integer, ResultBean<EccPublicKeyBlob>> GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPubKeyBlob, EccPublicKeyBlob pSponsorTempECCPubKeyBlob, byte[] pbID, byte[] pbSponsorID) {
        // All four inputs are required: the sponsor's public key, the sponsor's temporary key, the
        // responder ID and the sponsor ID.
        if (this.isEmpty(pSponsorECCPubKeyBlob,pSponsorTempECCPubKeyBlob,pbID,pbSponsorID)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulIDLen = pbID.length;
        int ulSponsorIDLen = pbSponsorID.length;
        EccPublicKeyBlob pTempECCPubKeyBlob = new EccPublicKeyBlob();
        long[] phKeyHandle = new long[]{0};
        ResultBean<EccPublicKeyBlob> resultBean = null;
        try {
            // One call both creates the responder's temporary key and derives the key. On success,
            // retHandle is the key handle and result is the temporary key to send back to the
            // sponsor.
            result = this.skfChipBinder.GenerateAgreementDataAndKeyWithECC(hContainer, ulAlgId, pSponsorECCPubKeyBlob, pSponsorTempECCPubKeyBlob, pTempECCPubKeyBlob, pbID, ulIDLen, pbSponsorID, ulSponsorIDLen, phKeyHandle);
            if (result != 0) {
                return Pair.create(result, null);
            }
            resultBean = new ResultBean<>();
            resultBean.retHandle = phKeyHandle[0];
            resultBean.result = pTempECCPubKeyBlob;

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, resultBean);
    }


    /**
     * 密钥协商密钥生成
     *
     * @param hAgreementHandle       密钥协商句柄。
     * @param pECCPubKeyBlob         发起方的协商参数
     * @param pTempECCPubKeyBlob     接受方的协商参数。
     * @param pbID                   响应方的ID。
     * @return 如果无错误发生，则返回 SAR_ OK及协商密钥句柄，否则返回错误码。参数为空时句柄为null。
     */
    public Pair<Integer, Long> GenerateKeyWithECC(long hAgreementHandle, EccPublicKeyBlob pECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID) {
        if (this.isEmpty(pECCPubKeyBlob,pTempECCPubKeyBlob,pbID)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulIDLen = pbID.length;
        long[] phKeyHandle = new long[]{0};
        try {
            // Completes the flow started by GenerateAgreementDataWithECC, using its agreement
            // handle and the other party's keys. The returned Long is the derived key handle, or 0
            // on exception.
            result = this.skfChipBinder.GenerateKeyWithECC(hAgreementHandle, pECCPubKeyBlob, pTempECCPubKeyBlob, pbID,ulIDLen,phKeyHandle);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, phKeyHandle[0]);
    }

    /**
     * 导出容器公钥
     *
     * @param hContainer      容器句柄。
     * @param bSignFlag       TRUE 导出签名公钥
     * @return 如果无错误发生，则返回SAR_ OK及公钥BLOB数据，否则返回错误码，公钥BLOB数据为null。
     */
    public  Pair<Integer,byte[]> ExportPublicKey(long hContainer, int bSignFlag)  {
        // Fixed 512-byte receive buffer. On success the blob is trimmed to pulBlobLen, so for
        // example 132 reported bytes give a 132-byte array. A non-zero status returns null.
        byte[] pbBlobTmp = new byte[512];
        int[] pulBlobLen = new int[]{0};
        byte[] pbBlob =null;
        int result = 0;
        try {
            result = this.skfChipBinder.ExportPublicKey(hContainer, bSignFlag, pbBlobTmp,pulBlobLen);
            if (result != 0) {
                return Pair.create(result, pbBlob);
            }
            pbBlob = new byte[pulBlobLen[0]];
            System.arraycopy(pbBlobTmp, 0, pbBlob, 0, pulBlobLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,pbBlob);
    }



    /**
     * 导入会话密钥
     *
     * @param hContainer      容器句柄。
     * @param ulAlgId         算法标识。
     * @param pbWrapedData    密钥密文。
     * @return 如果无错误发生，则返回SAR_OK 及句柄值，否则返回错误码。参数为空时句柄值为null。
     */
    public  Pair<Integer,Long> ImportSessionKey(long hContainer, int ulAlgId, byte[] pbWrapedData){

        if (this.isEmpty(pbWrapedData)){

            return Pair.create(SKF_PARAM_ERROR,null);

        }

        int result = 0;

        // The wrapped-key length comes from the array. The imported key handle comes back in
        // phKey[0], or 0 if the call throws.
        int ulWrapedLen = pbWrapedData.length;

        long[] phKey = new long[]{0};

        try {

            result = this.skfChipBinder.ImportSessionKey(hContainer, ulAlgId, pbWrapedData,ulWrapedLen,phKey);

        } catch (Exception e) {

            result = handleException(e);
        }
        return Pair.create(result, phKey[0]);
    }



    /**
     * 设置分组会话密钥
     *
     * @param pbKey      会话密钥。
     * @param ulAlgID    算法标识。
     * @return 如果无错误发生，则返回SAR_OK及会话密钥句柄，否则返回错误码。参数为空时句柄为null。
     */
    public Pair<Integer, Long> SetSymmKey(byte[] pbKey, int ulAlgID) {
        if(this.isEmpty(pbKey)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        // The raw key is sent with the algorithm id; its length is not compared with the algorithm
        // here.
        long[] phKey = new long[]{0};
        int result = 0;
        try {
            result = this.skfChipBinder.SetSymmKey(hDev, pbKey, ulAlgID, phKey);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  phKey[0]);
    }

    /**
     * 加密初始化。
     *
     * @param hKey                   加密会话密钥句柄。
     * @param EncryptParam           分组密码算法中的加密初始化参数。
     * @return 如果无错误发生，则返回SAR_OK ，否则返回错误码。
     */
    public int EncryptInit(long hKey, BlockCipherParam EncryptParam) {
        // Initialises encryption on hKey ahead of Encrypt or EncryptUpdate. Only a null parameter
        // object is rejected.
        if(this.isEmpty(EncryptParam)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            result = this.skfChipBinder.EncryptInit(hKey, EncryptParam);

        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 单组数据加密。
     *
     * @param hKey                   加密密钥句柄。
     * @param pbData                 待加密的数据。
     * @return 如果无错误发生，则返回SAR_OK 返回数据，否则返回错误码，返回数据为null。
     * 输出缓冲区长度为数据长度加16字节。
     */
    public Pair<Integer,byte[]> Encrypt(long hKey, byte[] pbData)  {
        if(this.isEmpty( pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // Output room is the input length plus 16. Example: 30 input bytes give a 46-byte buffer;
        // if the service reports 32, a 32-byte array is returned.
        byte[] pbEncryptedDataTmp = new byte[ulDataLen+16];
        int[] pulEncryptedLen= new  int[]{0};
        byte[] pbEncryptedData=null;
        try {
            result = this.skfChipBinder.Encrypt(hKey, pbData,ulDataLen,pbEncryptedDataTmp,pulEncryptedLen);
            if (result != 0) {
                return Pair.create(result,pbEncryptedData);
            }
            pbEncryptedData = new byte[pulEncryptedLen[0]];
            System.arraycopy(pbEncryptedDataTmp, 0, pbEncryptedData, 0, pulEncryptedLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,pbEncryptedData);
    }


    /**
     * 多个分组数据加密。
     * 可以多次调用。
     *
     * @param hKey                    加密密钥句柄。
     * @param pbData                  待加密的数据。
     * @return 如果无错误发生，则返回SAR_OK 返回数据，否则返回错误码，返回数据为null。
     * 输出缓冲区长度为数据长度加16字节。
     */
    public Pair<Integer,byte[]> EncryptUpdate(long hKey, byte[] pbData){
        if(this.isEmpty( pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // Same plus-16 sizing as Encrypt, applied to each chunk passed in. Only the bytes the
        // service reports for this call are returned.
        byte[] pbEncryptedDataTmp = new byte[ulDataLen+16];
        int[] pulEncryptedLen= new  int[]{0};
        byte[] pbEncryptedData=null;
        try {
            result = this.skfChipBinder.EncryptUpdate(hKey, pbData,ulDataLen,pbEncryptedDataTmp,pulEncryptedLen);
            if (result != 0) {
                return Pair.create(result,pbEncryptedData);
            }
            pbEncryptedData = new byte[pulEncryptedLen[0]];
            System.arraycopy(pbEncryptedDataTmp, 0, pbEncryptedData, 0, pulEncryptedLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,pbEncryptedData);
    }

    /**
     * 结束多个分组的加密操作。
     *
     * @param hKey 加密密钥句柄。
     * @return 如果无错误发生，则返回SAR_OK及剩余密文，否则返回错误码，密文为null。
     */

    public Pair<Integer,byte[]> EncryptFinal(long hKey) {
        // Receives at most 16 bytes of remaining ciphertext. A reported length of 0 returns an
        // empty array rather than null.
        byte[] pbEncryptedDataTmp = new byte[16];
        int[] pulEncryptedLen= new  int[]{0};
        byte[] pbEncryptedData=null;
        int result = 0;
        try {
            result = this.skfChipBinder.EncryptFinal(hKey, pbEncryptedDataTmp,pulEncryptedLen);
            if (result != 0) {
                return Pair.create(result,pbEncryptedData);
            }
            pbEncryptedData = new byte[pulEncryptedLen[0]];
            System.arraycopy(pbEncryptedDataTmp, 0, pbEncryptedData, 0, pulEncryptedLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,pbEncryptedData);
    }
    /**
     * 解密初始化。
     *
     * @param hKey                  解密会话密钥句柄。
     * @param DecryptParam         分组密码算法中的解密初始化参数。
     * @return 如果无错误发生，则返回SAR_OK ，否则返回错误码。
     */
    public int DecryptInit(long hKey, BlockCipherParam DecryptParam) {
        // Initialises decryption on hKey ahead of Decrypt or DecryptUpdate. Only a null parameter
        // object is rejected.
        if(this.isEmpty(DecryptParam)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            result = this.skfChipBinder.DecryptInit(hKey, DecryptParam);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 单组数据解密。
     *
     * @param hKey               解密密钥句柄。
     * @param pbEncryptedData    待解密数据。
     * @return 如果无错误发生，则返回SAR_OK 返回数据，否则返回错误码，返回数据为null。
     */
    public Pair<Integer,byte[]> Decrypt(long hKey, byte[] pbEncryptedData) {
        if(this.isEmpty( pbEncryptedData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;

        int ulEncryptedLen = pbEncryptedData.length;
        // The output buffer matches the ciphertext length. Example: 48 bytes in with 40 reported
        // gives a 40-byte plaintext.
        byte[] pbDataTmp = new byte[ulEncryptedLen];
        int[] pulDataLen= new  int[]{0};
        byte[] pbData =null;
        try {
            result  = this.skfChipBinder.Decrypt(hKey,pbEncryptedData,ulEncryptedLen,pbDataTmp,pulDataLen);
            if (result != 0) {
                return Pair.create(result, pbData);
            }
            pbData = new byte[pulDataLen[0]];
            System.arraycopy(pbDataTmp, 0, pbData, 0, pulDataLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result, pbData);
    }

    /**
     * 多个分组数据解密。
     * 可以多次调用。
     *
     * @param hKey               解密密钥句柄。
     * @param pbEncryptedData    待解密数据。
     * @return 如果无错误发生，则返回SAR_OK及返回数据，否则返回错误码，返回数据为null。
     */
    public Pair<Integer,byte[]> DecryptUpdate(long hKey, byte[] pbEncryptedData) {
        if(this.isEmpty( pbEncryptedData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulEncryptedLen = pbEncryptedData.length;
        // Allows 16 bytes more than the input chunk, then trims to what the service reports for
        // this call.
        byte[] pbDataTmp = new byte[ulEncryptedLen + 16];
        int[] pulDataLen= new  int[]{0};
        byte[] pbData =null;
        try {
            result  = this.skfChipBinder.DecryptUpdate(hKey,pbEncryptedData,ulEncryptedLen,pbDataTmp,pulDataLen);
            if (result != 0) {
                return Pair.create(result, pbData);
            }
            pbData = new byte[pulDataLen[0]];
            System.arraycopy(pbDataTmp, 0, pbData, 0, pulDataLen[0]);
        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  pbData);
    }

    /**
     * 结束多个分组解密操作。
     *
     * @param hKey                 解密密钥句柄。
     * @return 如果无错误发生，则返回SAR_OK及剩余明文，否则返回错误码，明文为null。
     */
    public Pair<Integer,byte[]> DecryptFinal(long hKey) {
        // Receives at most 16 bytes of remaining plaintext, trimmed to the reported length; a
        // non-zero status returns null.
        byte[] pbDecryptedDataTmp = new byte[16];
        int[] pulDecryptedDataLen=new int[]{0};
        byte[] pbDecryptedData=null;
        int result = 0;

        try {
            result  = this.skfChipBinder.DecryptFinal(hKey, pbDecryptedDataTmp,pulDecryptedDataLen);
            if (result != 0) {
                return Pair.create(result, pbDecryptedData);
            }
            pbDecryptedData = new byte[pulDecryptedDataLen[0]];
            System.arraycopy(pbDecryptedDataTmp, 0, pbDecryptedData, 0, pulDecryptedDataLen[0]);
        } catch (Exception e) {

            result = handleException(e);
        }
        return Pair.create(result,  pbDecryptedData);

    }

    /**
     * 初始化多个分组消息的杂凑计算操作。
     *
     * @param ulAlgID              密码杂凑算法标识。
     * @param pPubKey              杂凑使用的公钥。
     * @param pucID                签名者的ID值。
     * @return 如果无错误发生，则返回SAR_OK及杂凑计算句柄，否则返回错误码。参数为空时句柄为null。
     */
    public Pair<Integer, Long> DigestInit(int ulAlgID, EccPublicKeyBlob pPubKey, byte[] pucID) {
        // Both the public key and the ID must be supplied, because isEmpty rejects a null key or
        // an empty ID before any call is made.
        if(this.isEmpty(pPubKey,pucID)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        long[] phHash = new long[]{0};
        int result = 0;
        int ulIDLen = pucID.length;
        try {
            // The hash handle is opened on the device handle and returned as the Pair's Long, or 0
            // on exception.
            result = this.skfChipBinder.DigestInit(hDev, ulAlgID, pPubKey,pucID,ulIDLen,phHash);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,  phHash[0]);
    }

    /**
     * 单一分组消息的 杂凑 计算。
     *
     * @param hHash                杂凑计算句柄。
     * @param pbData               待杂凑的数据。
     * @return 如果无错误发生，则返回SAR_OK及杂凑数据，否则返回错误码，杂凑数据为null。
     */

    public Pair<Integer,byte[]> Digest(long hHash, byte[] pbData)  {
        if(this.isEmpty( pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // 64-byte receive buffer. Example: a reported 32-byte digest is copied into a 32-byte
        // array.
        byte[] pbHashDataTmp = new byte[64];
        int[] pulHashLen = new int[]{0};
        byte[] pbHashData =null;
        try {
            result = this.skfChipBinder.Digest(hHash, pbData, ulDataLen,pbHashDataTmp,pulHashLen);
            if (result != 0) {
                return Pair.create(result, pbHashData);
            }
            pbHashData = new byte[pulHashLen[0]];
            System.arraycopy(pbHashDataTmp, 0, pbHashData, 0, pulHashLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,pbHashData);
    }

    /**
     * 多个分组消息的杂凑计算。可以多次调用。
     *
     * @param hHash                杂凑计算句柄。
     * @param pbData               待杂凑的数据。
     * @return 如果无错误发生，则返回SAR_OK，否则返回错误码。
     */
    public int DigestUpdate(long hHash, byte[] pbData)  {
        if(this.isEmpty( pbData)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        int ulDataLen = pbData.length;
        try {
            // Feeds one chunk into the hash handle. Nothing comes back but the status, so
            // DigestFinal produces the digest.
            result = this.skfChipBinder.DigestUpdate(hHash, pbData,ulDataLen);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 对多个分组消息的杂凑计算结束。
     * 此函数应在DigestUpdate之后调用。
     *
     * @param hHash                杂凑计算句柄。
     * @return 如果无错误发生，则返回SAR_OK及杂凑数据，否则返回错误码，杂凑数据为null。
     */
    public Pair<Integer,byte[]> DigestFinal(long hHash)  {

        // Same 64-byte buffer and trim as Digest; a non-zero status returns null.
        byte[] pHashDataTmp = new byte[64];
        int[] pulHashLen = new int[]{0};
        byte[] pHashData =null;
        int result = 0;
        try {
            result = this.skfChipBinder.DigestFinal(hHash, pHashDataTmp, pulHashLen);
            if (result != 0) {
                return Pair.create(result, pHashData);
            }
            pHashData = new byte[pulHashLen[0]];
            System.arraycopy(pHashDataTmp, 0, pHashData, 0, pulHashLen[0]);

        } catch (Exception e) {
            result = handleException(e);
        }
        return Pair.create(result,pHashData);
    }



    /**
     * MAC初始化。
     *
     * @param hKey                 MAC计算密钥句柄。
     * @param pMacParam            MAC计算初始化参数。
     * @return 如果无错误发生，则返回SAR_OK及MAC计算句柄，否则返回错误码。参数为空时句柄为null。
     */
    public Pair<Integer,Long> MacInit(long hKey, BlockCipherParam pMacParam) {
        if(this.isEmpty(pMacParam)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        // Opens a MAC handle on an existing key handle. It is returned as the Pair's Long, or 0 on
        // exception.
        long[] phMac = new long[]{0};
        int result = 0;
        try {
            result = this.skfChipBinder.MacInit(hKey, pMacParam,phMac);
        } catch (Exception e) {

            result = handleException(e);
        }
        return Pair.create(result,  phMac[0]);
    }

    /**
     * 单一分组消息的 MAC 计算。
     *
     * @param hMac               MAC计算句柄。
     * @param pbData             待计算的数据。
     * @return 如果无错误发生，则返回SAR_OK及MAC 数据，否则返回错误码，MAC 数据为null。
     */

    public Pair<Integer,byte[]> Mac(long hMac, byte[] pbData) {

        if(this.isEmpty( pbData)){
            return Pair.create(SKF_PARAM_ERROR,null);
        }
        int result = 0;
        int ulDataLen = pbData.length;
        // 16-byte receive buffer, trimmed to the MAC length the service reports.
        byte[] pbMacDataTmp = new byte[16];
        int[] pulMacLen = new int[]{0};
        byte[] pbMacData =null;
        try {
            result = this.skfChipBinder.Mac(hMac, pbData, ulDataLen,pbMacDataTmp,pulMacLen);
            if (result != 0) {
                return Pair.create(result, pbMacData);
            }
            pbMacData = new byte[pulMacLen[0]];
            System.arraycopy(pbMacDataTmp, 0, pbMacData, 0, pulMacLen[0]);

        } catch (Exception e) {

            result = handleException(e);
        }
        return Pair.create(result,pbMacData);
    }



    /**
     * 多个分组消息的MAC计算。可以多次调用。
     *
     * @param hMac               MAC计算句柄。
     * @param pbData             待计算的数据
     * @return 如果无错误发生，则返回SAR_OK，否则返回错误码。
     */
    public int MacUpdate(long hMac, byte[] pbData) {
        if(this.isEmpty( pbData)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        int ulDataLen = pbData.length;
        try {
            // Feeds one chunk into the MAC handle; only the status is returned, and MacFinal
            // yields the value.
            result = this.skfChipBinder.MacUpdate(hMac, pbData,ulDataLen);
        } catch (Exception e) {

            result = handleException(e);
        }
        return result;
    }

    /**
     * 结束多个分组的MAC计算。
     *
     * @param hMac               MAC计算句柄。
     * @return 如果无错误发生，则返回SAR_OK及MAC 数据，否则返回错误码，MAC 数据为null。
     */

    public Pair<Integer,byte[]> MacFinal(long hMac) {
        // Same 16-byte buffer and trim as Mac; a non-zero status returns null.
        byte[] pbMacDataTmp=new byte[16];
        int[] pulMacDataLen=new int[]{0};
        int result =0;
        byte[] pbMacData =null;
        try {
            result = this.skfChipBinder.MacFinal(hMac, pbMacDataTmp,pulMacDataLen);
            if (result != 0) {
                return Pair.create(result, pbMacData);
            }
            pbMacData = new byte[pulMacDataLen[0]];
            System.arraycopy(pbMacDataTmp, 0, pbMacData, 0, pulMacDataLen[0]);

        } catch (Exception e) {

            result = handleException(e);
        }
        return Pair.create(result,  pbMacData);
    }


    /*******************************句柄管理*********************************/

    /**
     * 关闭句柄
     *
     * @param hHandle      需要关闭的句柄。
     * @return 如果无错误发生，则返回SAR_OK，否则返回错误码。
     */
    public int CloseHandle(long hHandle)  {
        int result = 0;
        try {
            // Releases any handle value given; it is forwarded without checks and without local
            // bookkeeping.
            result = this.skfChipBinder.CloseHandle(hHandle);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /*******************************扩展操作*********************************/


    /**
     * 解锁PIN码
     *
     * @param role     角色。
     * @param key      解锁密钥。
     * @param newPin   新的PIN 码。
     * @return 如果无错误发生，则返回SAR_ OK， 否则返回错误码。
     */
    public int XdjaUnlockPin(int role, byte[] key, byte[] newPin) {

        // Role, unlock key and new PIN are forwarded without the device handle or an application
        // handle; both arrays must be non-empty.
        if(this.isEmpty(key,newPin)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            result = this.skfChipBinder.XdjaUnlockPin(role, key, newPin);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }


    /**
     * 使用USN及解锁码解锁PIN码
     *
     * @return 如果无错误发生，则返回SAR_ OK， 否则返回错误码。
     */
    public int XdjaUnlockPinUseUsn(int role, byte[] usn, byte[] usnlockCode, byte[] newPin){
        // All three arrays must be non-empty before the call is forwarded with the role.
        if(this.isEmpty(usn,usnlockCode,newPin)){
            return SKF_PARAM_ERROR;
        }
        int result = 0;
        try {
            result = this.skfChipBinder.XdjaUnlockPinUseUsn(role, usn, usnlockCode, newPin);
        } catch (Exception e) {
            result = handleException(e);
        }
        return result;
    }

    /**
     * 获取cos信息
     *
     * @return cos信息字符串，发生异常时返回空字符串。
     */
    public String XdjaGetCosInfo() {
        String cosInfo = "";
        try {
            cosInfo = this.skfChipBinder.XdjaGetCosInfo();

        } catch (Exception e) {
            // The -1 from handleException is discarded here, so on failure the initial value set
            // above is returned instead of a status.
            handleException(e);
        }
        return cosInfo;
    }

}
