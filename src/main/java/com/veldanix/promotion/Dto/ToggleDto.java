/*
 * A consent-window checkbox: its label, its initial state, and the preference key that stores its
 * answer.
 */
package com.veldanix.promotion.Dto;

public class ToggleDto {
    public String Text;
    public boolean DefaultValue;
    public String Key;

    public ToggleDto(String text, boolean defaultValue, String key) {
        Text = text;
        DefaultValue = defaultValue;
        Key = key;
    }
}
