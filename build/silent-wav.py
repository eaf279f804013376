#!/usr/bin/env python3
"""Writes the tiny silent WAV placeholders named by src/main/res/values/playlists.xml's asset rows."""
import re, struct, sys, os

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
xml = open(os.path.join(root, 'src/main/res/values/playlists.xml')).read()
samples = 8
data = b'\0\0' * samples
header = struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 36 + len(data), b'WAVE', b'fmt ', 16, 1, 1, 8000, 16000, 2, 16, b'data', len(data))
for path in sorted(set(re.findall(r'<item>(audio/[^<]+\.wav)</item>', xml))):
	out = os.path.join(root, 'src/main/assets', path)
	os.makedirs(os.path.dirname(out), exist_ok=True)
	with open(out, 'wb') as f:
		f.write(header + data)
