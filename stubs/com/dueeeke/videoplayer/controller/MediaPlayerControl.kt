// Stand-in for the dueeeke video player (com.dueeeke), a renderer that no registry serves: what a
// controller controls. See README.md.
package com.dueeeke.videoplayer.controller

interface MediaPlayerControl
