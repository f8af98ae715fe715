package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PagePrintTask;

import java.util.ArrayList;

/**
 * Page feed of an on-demand print task: need() asks for the next page, and onError hands back the
 * pages the task could not finish, so they are sent again after the job goes on.
 */
public interface NeedDataCallBack {
    /**
     * Each call asks for one more page.
     */
    void need();

    void onError(ArrayList<PagePrintTask> tasks);
}
