/*
 * Lets GameActivityHandler show and hide the edit box without depending on the activity class.
 */
package com.dalrovel.mobileClient;

public interface GameActivityHandlerInterface 
{
    public void ShowEdit(int _nInputType, String _kDefaultText );
    public void HideEdit();
}
