/*
 * Client helpers that reach the multi-chip service: they get its IMultiChip binder through
 * ContentResolver.call on a provider URI, keep it in a static field, and turn the returned Bundles
 * into ChipParam objects. Each public method returns a Pair of status code and payload, where OK
 * is 0, errors are negative, and the payload is null for most errors. getChip filters the result
 * of getAllChip by type. getSuperChip instead queries the service again and wraps the per-chip
 * binder from the matching Bundle.
 */
package com.ralvalor.multichip.jar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.jar.forcallprovider.ForCallProvider;
import com.ralvalor.multichip.IMultiChip;
import com.ralvalor.multichip.ISkfChip;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.multichip.param.SuperChip;

import java.util.ArrayList;
import java.util.List;

public class MultiChipJar{
    /**
     * The provider's reply and each chip Bundle both carry their binder under this key.
     */
    private static final String KEY_STRING_BINDER = "Binder";
    private static final String KEY_PARCELABLE_CHIPPARAM = "ChipParam";


    public static final int PARAM_ERROR = -60001;

    //处理binder相关的错误
    private static final int MULTI_BINDER_ERROR = -60002;
    public static final int SKF_PARAM_ERROR = -60003;
    //binder 返回的是null
    public static final int BINDER_NULL_ERROR = -60004;
    //操作成功
    private static final int OK = 0;

    /**
     * Each Bundle yields one list entry; a Bundle with nothing under the ChipParam key adds null,
     * because getParcelable returns null for a missing key.
     */
    public static Pair<Integer, List<ChipParam>> getAllChip(Context context) {
        //开始的参数校验
        if(context == null) {
            return Pair.create(PARAM_ERROR, null);
        }
        Pair<Integer, List<Bundle>> bundles = getChipInfoBundle(context);
        List<ChipParam> chipParamList = new ArrayList<ChipParam>();
        //返回值不是0
        if(bundles.first != OK) return Pair.create(bundles.first, null);
        for(Bundle bundle : bundles.second) {
            //使用ChipParam的类加载器解析Parcelable对象
            bundle.setClassLoader(ChipParam.class.getClassLoader());
            ChipParam chipParam = bundle.getParcelable(KEY_PARCELABLE_CHIPPARAM);
            chipParamList.add(chipParam);
        }
        return Pair.create(OK, chipParamList);
    }

    /**
     * Only types 1, 2 and 4 are accepted; e.g. chipType 3 returns PARAM_ERROR without contacting
     * the service.
     */
    public static Pair<Integer, List<ChipParam>> getChip(Context context, int chipType) {
        //开始的参数校验，只接受类型1、2、4
        if(context == null || !(chipType == 1 ||
                chipType == 2 ||
                chipType == 4)) {
            return Pair.create(PARAM_ERROR, null);
        }

        Pair<Integer, List<ChipParam>> allChips = getAllChip(context);
        //遇到错误
        if(allChips.first != OK) return allChips;

        //类型过滤，并返回过滤后的数据
        List<ChipParam> chipParamListInType = new ArrayList<>();
        for(ChipParam param : allChips.second) {
            if(chipType == param.chipType) {
                chipParamListInType.add(param);
            }
        }
        // If no chip has the requested type, the result is OK with an empty list.
        return Pair.create(OK, chipParamListInType);
    }

    /**
     * 根据芯片参数（uniqueID和manufacturer）得到对应的binder
     */
    private static Pair<Integer, ISkfChip> getSkfChipBinder(Context context, ChipParam chipParam) {
        if(context == null  || chipParam == null) {
            return Pair.create(PARAM_ERROR, null);
        }
        //得到芯片列表
        Pair<Integer, List<Bundle>> bundles = getChipInfoBundle(context);
        if (bundles.first != OK) return Pair.create(bundles.first, null);
        //过滤出指定的chip来
        for (Bundle bundle : bundles.second) {
            bundle.setClassLoader(ChipParam.class.getClassLoader());
            ChipParam chipParamTmp = bundle.getParcelable(KEY_PARCELABLE_CHIPPARAM);
            if (chipParamTmp != null &&
                    chipParamTmp.uniqueID.equals(chipParam.uniqueID) &&
                    chipParamTmp.manufacturer.equals(chipParam.manufacturer)) {
                IBinder binder = bundle.getBinder(KEY_STRING_BINDER);
                if (binder != null) {
                    return Pair.create(OK, ISkfChip.Stub.asInterface(binder));
                }
            }
        }
        return Pair.create(BINDER_NULL_ERROR, null);
    }

    /**
     * 根据芯片参数获取对应的SuperChip
     */
    public static Pair<Integer, SuperChip> getSuperChip(Context context, ChipParam chipParam) {
        if(context == null  || chipParam == null) {
            return Pair.create(PARAM_ERROR, null);
        }
        Pair<Integer, ISkfChip> skfBinderPair = getSkfChipBinder(context, chipParam);
        // build is called even when the status is not OK, and then it receives a null ISkfChip, so
        // callers should check the first element first.
        return Pair.create(skfBinderPair.first, new SuperChip.Builder().build(skfBinderPair.second));
    }

    /**
     * MULTI_BINDER_ERROR when no service binder was obtained, or getChipInfo threw a
     * RemoteException (logged) or returned no list.
     */
    private static Pair<Integer, List<Bundle>> getChipInfoBundle(Context context)  {
        List<Bundle> bundleList = null;
        IMultiChip multiChip = null;
        try {
            multiChip = getBinder(context);
            if(multiChip == null) {
                return Pair.create(MULTI_BINDER_ERROR, null);
            } else {
                bundleList = multiChip.getChipInfo();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Only a null list counts as an error; an empty list is reported as OK.
        return Pair.create(bundleList == null ? MULTI_BINDER_ERROR : OK, bundleList);
    }

    private MultiChipJar(){}

    /**
     * A cached proxy shared by all calls. It is replaced when the provider hands back a different
     * binder and set to null by the death recipient.
     */
    private static IMultiChip multiChip = null;

    /**
     * Every call still asks the provider first; if the reply has no binder, the cached proxy is
     * returned as it is, possibly null.
     */
    private static IMultiChip getBinder(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = getUri(context);
        if (uri == null)
            return null;
        Bundle binderBd = resolver.call(uri, "GetBinder", "MultiChipProxyBinder", null);
        if (binderBd == null)
            return null;
        // The reply Bundle is expected to hold the service binder under the same key used for chip
        // binders.
        IBinder binderIBinder = binderBd.getBinder(KEY_STRING_BINDER);
        // A death recipient is linked once per service binder, not on every call.
        if (binderIBinder != null && (multiChip == null || multiChip.asBinder() != binderIBinder)) {
            multiChip = IMultiChip.Stub.asInterface(binderIBinder);
            try {
                multiChip.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        // Clearing the cache makes the next getBinder call wrap whatever binder
                        // the provider returns, instead of using a dead proxy.
                        multiChip = null;
                    }
                }, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return multiChip;
    }

    private static Uri getUri(Context context){
        // A null URI makes getBinder return null, which callers then see as MULTI_BINDER_ERROR.
        return ForCallProvider.getGetProxyProviderUri(context);
    }
}
