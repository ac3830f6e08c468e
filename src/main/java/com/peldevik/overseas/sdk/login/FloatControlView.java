package com.peldevik.overseas.sdk.login;

/** A floating view whose menu ControllerMenu closes before it opens a screen. */
public interface FloatControlView
{
	void removeMenu();
}
