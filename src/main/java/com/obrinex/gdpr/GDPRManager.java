package com.obrinex.gdpr;

import com.obrinex.rxbase.Wrapper;

public class GDPRManager extends Wrapper {
}
