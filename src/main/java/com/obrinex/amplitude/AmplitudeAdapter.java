package com.obrinex.amplitude;

import com.obrinex.rxbase.Wrapper;

public class AmplitudeAdapter extends Wrapper {
}
