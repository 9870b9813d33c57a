#!/usr/bin/env python3
"""Stand-in for an RTSP camera (no camera can be had here): Debian's GStreamer RTSP server serving a
live test pattern, JPEG over RTP, at rtsp://127.0.0.1:PORT/live on loopback only.

Usage: /usr/bin/python3 stubs/standin/rtsp_camera.py [PORT]
PORT 0 lets the system pick one; the URL with the bound port is printed once ready.
"""
import sys

import gi

gi.require_version('Gst', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import GLib, Gst, GstRtspServer  # noqa: E402

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address('127.0.0.1')
server.set_service(sys.argv[1] if len(sys.argv) > 1 else '8554')
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch('( videotestsrc is-live=true pattern=ball ! video/x-raw,width=320,height=240,'
                   'framerate=10/1,format=I420 ! jpegenc ! rtpjpegpay name=pay0 pt=26 )')
factory.set_shared(True)
server.get_mount_points().add_factory('/live', factory)
server.attach(None)
print('rtsp://127.0.0.1:%d/live' % server.get_bound_port(), flush=True)
GLib.MainLoop().run()
