/*
 * Stand-in for the multichip service on a device: its content provider, which hands out the
 * IMultiChip binder listing two chips (a TF card and a Bluetooth key), each an SkfChipStub.
 * Compiled for the tests and the example only, never into the library.
 */
package com.ralvalor.multichip.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.jar.forcallprovider.ForCallProvider;
import com.ralvalor.multichip.IMultiChip;
import com.ralvalor.multichip.param.ChipParam;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MultiChipProvider extends ContentProvider {
    private final List<Bundle> chips = new ArrayList<>();

    private final IMultiChip.Stub multiChip = new IMultiChip.Stub() {
        @Override
        public List<Bundle> getChipInfo() {
            return chips;
        }
    };

    /**
     * Does the Android host's part, as the system would for an installed service app: creates the
     * provider and registers its authority with the package manager.
     */
    public static void install(Context context) {
        install(context, MultiChipProvider.class);
    }

    /** As install(Context), for a provider that changes how the service answers; returns it. */
    public static <T extends MultiChipProvider> T install(Context context, Class<T> type) {
        ProviderInfo info = new ProviderInfo();
        info.authority = ForCallProvider.AUTHORITY;
        info.name = type.getName();
        info.packageName = context.getPackageName();
        T provider = Robolectric.buildContentProvider(type).create(info).get();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        return provider;
    }

    private void addChip(ChipParam param) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ChipParam", param);
        bundle.putBinder("Binder", new SkfChipStub(param));
        chips.add(bundle);
    }

    @Override
    public boolean onCreate() {
        addChip(new ChipParam(1, "TF0000000001", "Stand-in TF card maker"));
        addChip(new ChipParam(2, "BT0000000002", "Stand-in Bluetooth key maker"));
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"GetBinder".equals(method) || !"MultiChipProxyBinder".equals(arg)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBinder("Binder", multiChip);
        return bundle;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
