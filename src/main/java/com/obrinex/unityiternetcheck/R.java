package com.obrinex.unityiternetcheck;

public final class R {
    private R() {}
}
