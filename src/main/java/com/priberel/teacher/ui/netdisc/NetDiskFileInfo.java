package com.priberel.teacher.ui.netdisc;

/**
 * The file or folder returned by a net disk lock, unlock or password service. The callers only
 * parse it and read no member of it.
 */
public class NetDiskFileInfo {
}
