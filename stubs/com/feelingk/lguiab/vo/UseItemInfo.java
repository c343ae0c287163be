package com.feelingk.lguiab.vo;

/** Stand-in for LG U+'s item use info (see LguIAPLib); the stand-in never sends one. */
public class UseItemInfo {
}
