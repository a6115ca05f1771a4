package com.google.ads.mediation.admob;

/** Stand-in for the ad service: names the network that the extras are for. */
public class AdMobAdapter {}
