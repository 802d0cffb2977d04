package com.calnolix.mylockenforesb.asynctask;

import android.os.AsyncTask;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;

import java.io.IOException;

/*
* Description
* This AsyncTask sends the lone worker commands to the server
* */

public class LoneWorkAsyncTask extends AsyncTask<Void, Void, String> {

    private User mUser;
    private Work mWork;
    private String json;
    private int mAction;


    public LoneWorkAsyncTask(User user, Work work, int action) {
        mWork = work;
        mUser = user;
        mAction = action;
    }

    @Override
    protected String doInBackground(Void... voids) {

        //Create and initialize the API
        MyCalnolixESBAPI mleapi = new MyCalnolixESBAPI();
        mleapi.initParams();
        //Set the user phone
        mleapi.addParam("phone", mUser.getPhone());
        //Set the identifier for the job
        mleapi.addParam("loneid", String.valueOf(mWork.getTableID()));


        // Actions 0, 3 and 4 all send LONE_WORKER with islone=1 and pass the code on as "action";
        // 1, 2 and 5 send only a cmd. Any other value sends phone and loneid with no cmd.
        switch (mAction) {
            case 0:
                mleapi.addParam("cmd", "LONE_WORKER");
                mleapi.addParam("islone", "1");
                mleapi.addParam("action", String.valueOf(mAction));
                break;
            case 1:
                mleapi.addParam("cmd", "LONE_WORKER_CANCEL");
                break;
            case 2:
                mleapi.addParam("cmd", "LONE_WORKER_NEED_EMERGENCY");
                break;

            case 3:
                mleapi.addParam("cmd", "LONE_WORKER");
                mleapi.addParam("islone", "1");
                mleapi.addParam("action", String.valueOf(mAction));
                break;

            case 4:
                mleapi.addParam("cmd", "LONE_WORKER");
                mleapi.addParam("islone", "1");
                mleapi.addParam("action", String.valueOf(mAction));
                break;

            case 5:
                mleapi.addParam("cmd", "NO_LONE_WORKER");
                break;

        }

        //Making the call to the API and extracting the JSON
        try {
            // On an IOException the task returns the null set in onPreExecute, so callers can tell
            // that the command was not delivered.
            json = mleapi.getInfoFromServer(mleapi.getBaseURL());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);


    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Default result, kept when the server call fails.
        json = null;

    }

    @Override
    protected void onCancelled() {
    }
}
