/*
 * Chooses a subtitle text size from the text's length when the branding enables scaling. Over 65
 * characters keeps the given size, 46 to 65 multiplies it by 1.25, and 45 or fewer by 1.5, so 40
 * characters at 20px gives 30px. A null text or disabled scaling returns the size unchanged.
 */
package com.velbetec.speechtrainer.media;

import com.velbetec.speechtrainer.TrainerApplication;

import sdk.common.util.FeatureLog;

/** Scales the subtitle font size according to the subtitle's length */
public final class SubtitleFonts {
	
	public static final float scaleFontSize(String text, float origTextSize){
		
		if(text!=null){
			if(TrainerApplication.getBranding().isSubtitleScalingEnabled()){
				FeatureLog.log("SubtitleFontSize" + "orig" + "TextSize: " + origTextSize);
				if(text.length()>65){
					FeatureLog.log("SubtitleFontSize" + "Long sentence, show in small (original size) font");
					return origTextSize;					
				}
				else if(text.length()>45){
					FeatureLog.log("SubtitleFontSize" + "Medium sentence, show in medium font");
					return origTextSize*1.25f;					
				}
				FeatureLog.log("SubtitleFontSize" + "Short sentence, show in large font");
				return origTextSize*1.5f;
			}
		}
		return origTextSize;
	}
}
