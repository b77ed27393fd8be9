package com.misalio.activity;

import android.annotation.SuppressLint;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.misalio.presenters.BasePresenter;

/**
 * A data-bound screen driven by a presenter, created once the binding exists and released with
 * the screen.
 */
@SuppressLint("Registered")
public abstract class BasePresenterActivity<B extends ViewDataBinding, P extends BasePresenter>
        extends BaseActivity<B> {

    protected P presenter;

    protected abstract P getPresenter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = getPresenter();
        presenter.init();
    }

    @Override
    protected void onDestroy() {
        presenter.dispose();
        presenter.destroy();
        super.onDestroy();
    }
}
