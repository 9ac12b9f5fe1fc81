package com.velbetec.speechtrainer.sp_base.entities;

/**
 * The banners shown in the shop and the catalogue, as the server described them.
 */
public class BannerListMetadata {
}
