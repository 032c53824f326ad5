package com.raltalix.digivents.activities;

/** Networking entry of the side menu: all the event's users, as PartecipantsActivity lists them. */
public class NetworkingActivity extends PartecipantsActivity
{
}
