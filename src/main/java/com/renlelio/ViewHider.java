/*
 * Runnable that hides the given ImageView with View.GONE when run, which also removes it from
 * layout. The activity field is stored but never read.
 */
package com.renlelio;

import android.view.View;
import android.widget.ImageView;

/**
 * 이미지 뷰를 숨기는 Runnable
 */
class ViewHider implements Runnable {
    final MainActivity activity;
    final ImageView view;

    ViewHider(MainActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.GONE);
    }
}
