package com.calnolix.mylockenforesb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.datasource.WorkDataSource;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.objects.WorkType;

import java.util.ArrayList;

/**
 * Shared helpers: alerts, connection and keyboard, the stored user and work, and the default work
 * types shipped with the app.
 */
public class Utils {

    /**
     * Shows a CustomAlertDialog with the icon type and message; the context must be able to show
     * a dialog.
     */
    public static void showAlert(Context context, CustomAlertDialog.AlertDialogType type, String message) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setIconType(type);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void noConnectionAlert(Context context) {
        showAlert(context, CustomAlertDialog.AlertDialogType.ERROR, context.getString(R.string.error_download_task));
    }

    public static boolean isThereConnection(Context context) {
        // getActiveNetworkInfo is null with no network; connected does not mean the server is
        // reachable.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view token works whichever view has focus; a hidden keyboard makes this a
        // no-op.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The stored user for the phone saved under "phone" in default preferences; an empty user when
     * none is stored.
     */
    public static User getCurrentUser(Context context) {
        // Each helper opens and closes its own data source, so no connection outlives the call.
        UserDataSource dataSource = new UserDataSource(context);
        dataSource.open();
        // With no saved phone the lookup runs with "".
        User user = dataSource.getUser(PreferenceManager.getDefaultSharedPreferences(context).getString("phone", ""));
        dataSource.close();
        return user;
    }

    /**
     * The stored work, or a work with identifier 0 when none is stored.
     */
    public static Work getCurrentWork(Context context) {
        WorkDataSource dataSource = new WorkDataSource(context);
        dataSource.open();
        Work work = dataSource.getCurrentWork();
        dataSource.close();
        return work;
    }

    /**
     * Creates the row for the work, then stores every field of it.
     */
    public static void createWork(Context context, Work work) {
        WorkDataSource dataSource = new WorkDataSource(context);
        dataSource.open();
        // The row is created with id and mission first; update then fills in the remaining fields.
        dataSource.createWork(work.getIdentifier(), work.getMission());
        update(dataSource, work);
        dataSource.close();
    }

    public static void updateCurrentWork(Context context, Work work) {
        WorkDataSource dataSource = new WorkDataSource(context);
        dataSource.open();
        update(dataSource, work);
        dataSource.close();
    }

    public static void deleteCurrentWork(Context context) {
        WorkDataSource dataSource = new WorkDataSource(context);
        dataSource.open();
        // Takes no id: the stored work goes, and getCurrentWork then gives identifier 0.
        dataSource.deleteWork();
        dataSource.close();
    }

    private static void update(WorkDataSource dataSource, Work work) {
        // Lone worker is passed as 1/0, pre and post as booleans; tableID, windCheck and
        // windAlertType are not written.
        dataSource.updateWork(work.getIdentifier(), work.getMission(), work.getPtw(), work.getName(),
                work.isLoneWorker() ? 1 : 0, work.getType(), work.getTypeS(), work.getSite(), work.isPre(), work.isPost());
    }

    public static ArrayList<WorkType> initDevelopmentWorktype(Context context) {
        return initWorktype(context, R.array.development_work_type_ids, R.array.development_work_type_names);
    }

    public static ArrayList<WorkType> initRiggingWorktype(Context context) {
        return initWorktype(context, R.array.rigging_work_type_ids, R.array.rigging_work_type_names);
    }

    /**
     * Pairs the ids and names of two resource arrays of the same length.
     */
    private static ArrayList<WorkType> initWorktype(Context context, int idsRes, int namesRes) {
        Resources resources = context.getResources();
        int[] ids = resources.getIntArray(idsRes);
        String[] names = resources.getStringArray(namesRes);
        ArrayList<WorkType> types = new ArrayList<>();
        // Runs over ids: names must be at least as long or this throws
        // ArrayIndexOutOfBoundsException; extra names are ignored.
        for (int i = 0; i < ids.length; i++) {
            types.add(new WorkType(ids[i], names[i]));
        }
        return types;
    }
}
