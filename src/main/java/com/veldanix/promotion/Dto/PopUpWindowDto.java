package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * The consent window's config, as the server sends it and as it is stored.
 */
public class PopUpWindowDto {
    public boolean IsFirstPopUpAvailable;
    public String Title;
    public String Text;
    public String ButtonText;
    public List<ClickableLinkDto> ClickableLinks;
    public List<ToggleDto> Toggles;

    public PopUpWindowDto(boolean isFirstPopUpAvailable, String title, String text, String buttonText, List<ClickableLinkDto> clickableLinks, List<ToggleDto> toggles) {
        IsFirstPopUpAvailable = isFirstPopUpAvailable;
        Title = title;
        Text = text;
        ButtonText = buttonText;
        ClickableLinks = clickableLinks;
        Toggles = toggles;
    }
}
