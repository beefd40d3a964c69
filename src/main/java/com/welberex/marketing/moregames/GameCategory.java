package com.welberex.marketing.moregames;

/**
 * BANNER and RUNNING_GAME are set by the parser; the others are the categories the game list
 * sends, in the order More Games shows their rows.
 */
public enum GameCategory
{
	BANNER,
	RUNNING_GAME,
	NEW,
	TOP,
	CASUAL
}
