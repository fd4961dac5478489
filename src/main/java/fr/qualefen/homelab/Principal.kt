package fr.qualefen.homelab

import android.os.Handler
import android.os.Looper

// Main-thread handler

internal val principal = Handler(Looper.getMainLooper())
