package com.obrinex.appgalleryupdatehandler;

import com.obrinex.rxbase.Wrapper;

public class AppGalleryUpdateManager extends Wrapper {
}
