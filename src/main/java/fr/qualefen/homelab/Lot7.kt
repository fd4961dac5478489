package fr.qualefen.homelab

import android.os.Handler
import android.os.Looper

// Main-thread handler

internal val principal7 = Handler(Looper.getMainLooper())
