/*
 * Holds one compile-time constant flag; the private constructor prevents instantiation.
 */
package com.drametro.license;

/**
 * 授权构建期标记：为 true 时启用「未授权禁止交付」。
 */
public final class LicenseBuild {
    public static final boolean ENFORCEMENT = true;
    private LicenseBuild() {}
}
