/*
 * A consent-window link: the text shown and the address opened.
 */
package com.veldanix.promotion.Dto;

public class ClickableLinkDto {
    public String Text;
    public String Url;

    public ClickableLinkDto(String text, String url) {
        Text = text;
        Url = url;
    }
}
