package com.obrinex.bemetrics;

import com.obrinex.rxbase.Wrapper;

public class BeMetrics extends Wrapper {
}
