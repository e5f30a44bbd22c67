package com.norvevan.re0.jp.resources;

public final class R {
    private R() {
    }
}
