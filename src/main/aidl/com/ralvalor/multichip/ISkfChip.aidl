package com.ralvalor.multichip;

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

/**
 * One security chip of the multichip service: the SKF calls that SuperChip makes on it. Each
 * returns an SKF result code; out slots are filled by the chip, inout length slots go in and
 * come back.
 */
interface ISkfChip {
    int SetLabel(long hDev, in byte[] szLabel);
    int GetDevInfo(long hDev, out DevInfo pDevInfo);
    int LockDev(long hDev, int ulTimeOut);
    int UnlockDev(long hDev);
    int Transmit(long hDev, in byte[] pbCommand, int ulCommandLen, out byte[] pbData, inout int[] pulDataLen);
    int ChangeDevAuthKey(long hDev, in byte[] pbKeyValue, int ulKeyLen);
    int DevAuth(long hDev, in byte[] pbAuthData, int ulLen);

    int ChangePIN(long hApplication, int ulPINType, in byte[] szOldPin, in byte[] szNewPin, out int[] pulRetryCount);
    int GetPINInfo(long hApplication, int ulPINType, out int[] pulMaxRetryCount, out int[] pulRemainRetryCount, out int[] pbDefaultPin);
    int VerifyPIN(long hApplication, int ulPINType, in byte[] szPIN, out int[] pulRetryCount);
    int UnblockPIN(long hApplication, in byte[] szAdminPIN, in byte[] szNewUserPIN, out int[] pulRetryCount);
    int ClearSecureState(long hApplication);
    int CreateApplication(long hDev, in byte[] szAppName, in byte[] szAdminPin, int dwAdminPinRetryCount, in byte[] szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, out long[] phApplication);
    int EnumApplication(long hDev, out byte[] szAppName, inout int[] pulSize);
    int DeleteApplication(long hDev, in byte[] szAppName);
    int OpenApplication(long hDev, in byte[] szAppName, out long[] phApplication);
    int CloseApplication(long hApplication);

    int CreateFile(long hApplication, in byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights);
    int DeleteFile(long hApplication, in byte[] szFileName);
    int EnumFiles(long hApplication, out byte[] szFileList, inout int[] pulSize);
    int GetFileInfo(long hApplication, in byte[] szFileName, out FileAttribute pFileInfo);
    int ReadFile(long hApplication, in byte[] szFileName, int ulOffset, int ulSize, out byte[] pbOutData, out int[] pulOutLen);
    int WriteFile(long hApplication, in byte[] szFileName, int ulOffset, in byte[] pbData, int ulSize);

    int CreateContainer(long hApplication, in byte[] szContainerName, out long[] phContainer);
    int DeleteContainer(long hApplication, in byte[] szContainerName);
    int EnumContainer(long hApplication, out byte[] szContainerName, inout int[] pulSize);
    int OpenContainer(long hApplication, in byte[] szContainerName, out long[] phContainer);
    int CloseContainer(long hContainer);
    int GetContainerType(long hContainer, out int[] pulContainerType);
    int ImportCertificate(long hContainer, int bSignFlag, in byte[] pbCert, int ulCertLen);
    int ExportCertificate(long hContainer, int bSignFlag, out byte[] pbCert, inout int[] pulCertLen);

    int GenRandom(long hDev, out byte[] pbRandom, int ulRandomLen);
    int GenExtRSAKey(long hDev, int ulBitsLen, out RsaPrivateKeyBlob pBlob);
    int GenRSAKeyPair(long hContainer, int ulBitsLen, out RsaPublicKeyBlob pBlob);
    int ImportRSAKeyPair(long hContainer, int ulSymAlgId, in byte[] pbWrappedKey, int ulWrappedKeyLen, in byte[] pbEncryptedData, int ulEncryptedDataLen);
    int RSASignData(long hContainer, in byte[] pbData, int ulDataLen, out byte[] pbSignature, out int[] pulSignLen);
    int RSAVerify(long hDev, in RsaPublicKeyBlob pRSAPubKeyBlob, in byte[] pbData, int ulDataLen, in byte[] pbSignature, int ulSignLen);
    int RSAExportSessionKey(long hContainer, int ulAlgId, in RsaPublicKeyBlob pPubKey, out byte[] pbData, out int[] pulDataLen, out long[] phSessionKey);
    int ExtRSAPubKeyOperation(long hDev, in RsaPublicKeyBlob pRSAPubKeyBlob, in byte[] pbInput, int ulInputLen, out byte[] pbOutput, out int[] pulOutputLen);
    int ExtRSAPriKeyOperation(long hDev, in RsaPrivateKeyBlob pRSAPriKeyBlob, in byte[] pbInput, int ulInputLen, out byte[] pbOutput, out int[] pulOutputLen);
    int GenECCKeyPair(long hContainer, int ulAlgId, out EccPublicKeyBlob pBlob);
    int ImportECCKeyPair(long hContainer, in EnvelopedKeyBlob pEnvelopedKeyBlob);
    int ECCSignData(long hContainer, in byte[] pbData, int ulDataLen, out EccSignatureBlob pSignature);
    int ECCVerify(long hDev, in EccPublicKeyBlob pECCPubKeyBlob, in byte[] pbData, int ulDataLen, in EccSignatureBlob pSignature);
    int ECCExportSessionKey(long hContainer, int ulAlgId, in EccPublicKeyBlob pPubKey, out EccCipherBlob pData, out long[] phSessionKey);
    int ExtECCEncrypt(long hDev, in EccPublicKeyBlob pECCPubKeyBlob, in byte[] pbPlainText, int ulPlainTextLen, out EccCipherBlob pCipherText);
    int ExtECCDecrypt(long hDev, in EccPrivateKeyBlob pECCPriKeyBlob, in EccCipherBlob pCipherText, out byte[] pbPlainText, out int[] pulPlainTextLen);
    int ExtECCSign(long hDev, in EccPrivateKeyBlob pECCPriKeyBlob, in byte[] pbData, int ulDataLen, out EccSignatureBlob pSignature);
    int ExtECCVerify(long hDev, in EccPublicKeyBlob pECCPubKeyBlob, in byte[] pbData, int ulDataLen, in EccSignatureBlob pSignature);
    int GenerateAgreementDataWithECC(long hContainer, int ulAlgId, out EccPublicKeyBlob pTempECCPubKeyBlob, in byte[] pbID, int ulIDLen, out long[] phAgreementHandle);
    int GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, in EccPublicKeyBlob pSponsorECCPubKeyBlob, in EccPublicKeyBlob pSponsorTempECCPubKeyBlob, out EccPublicKeyBlob pTempECCPubKeyBlob, in byte[] pbID, int ulIDLen, in byte[] pbSponsorID, int ulSponsorIDLen, out long[] phKeyHandle);
    int GenerateKeyWithECC(long hAgreementHandle, in EccPublicKeyBlob pECCPubKeyBlob, in EccPublicKeyBlob pTempECCPubKeyBlob, in byte[] pbID, int ulIDLen, out long[] phKeyHandle);
    int ExportPublicKey(long hContainer, int bSignFlag, out byte[] pbBlob, out int[] pulBlobLen);
    int ImportSessionKey(long hContainer, int ulAlgId, in byte[] pbWrapedData, int ulWrapedLen, out long[] phKey);

    int SetSymmKey(long hDev, in byte[] pbKey, int ulAlgID, out long[] phKey);
    int EncryptInit(long hKey, in BlockCipherParam EncryptParam);
    int Encrypt(long hKey, in byte[] pbData, int ulDataLen, out byte[] pbEncryptedData, out int[] pulEncryptedLen);
    int EncryptUpdate(long hKey, in byte[] pbData, int ulDataLen, out byte[] pbEncryptedData, out int[] pulEncryptedLen);
    int EncryptFinal(long hKey, out byte[] pbEncryptedData, out int[] pulEncryptedLen);
    int DecryptInit(long hKey, in BlockCipherParam DecryptParam);
    int Decrypt(long hKey, in byte[] pbEncryptedData, int ulEncryptedLen, out byte[] pbData, out int[] pulDataLen);
    int DecryptUpdate(long hKey, in byte[] pbEncryptedData, int ulEncryptedLen, out byte[] pbData, out int[] pulDataLen);
    int DecryptFinal(long hKey, out byte[] pbDecryptedData, out int[] pulDecryptedDataLen);
    int DigestInit(long hDev, int ulAlgID, in EccPublicKeyBlob pPubKey, in byte[] pucID, int ulIDLen, out long[] phHash);
    int Digest(long hHash, in byte[] pbData, int ulDataLen, out byte[] pbHashData, out int[] pulHashLen);
    int DigestUpdate(long hHash, in byte[] pbData, int ulDataLen);
    int DigestFinal(long hHash, out byte[] pHashData, out int[] pulHashLen);
    int MacInit(long hKey, in BlockCipherParam pMacParam, out long[] phMac);
    int Mac(long hMac, in byte[] pbData, int ulDataLen, out byte[] pbMacData, out int[] pulMacLen);
    int MacUpdate(long hMac, in byte[] pbData, int ulDataLen);
    int MacFinal(long hMac, out byte[] pbMacData, out int[] pulMacDataLen);
    int CloseHandle(long hHandle);

    int XdjaUnlockPin(int role, in byte[] key, in byte[] newPin);
    int XdjaUnlockPinUseUsn(int role, in byte[] usn, in byte[] usnlockCode, in byte[] newPin);
    String XdjaGetCosInfo();
}
