#!/usr/bin/env python3
"""Rewrites the published kotlin-android-extensions jar (built for kotlin-compiler-embeddable, with IntelliJ classes relocated
to org.jetbrains.kotlin.com.intellij) so that the plain kotlin-compiler that kotlin-maven-plugin runs can load it."""
import struct, sys, zipfile

OLD, NEW = b'org/jetbrains/kotlin/com/intellij/', b'com/intellij/'
OLD_DOT, NEW_DOT = b'org.jetbrains.kotlin.com.intellij.', b'com.intellij.'


def rewrite_class(data):
    count = struct.unpack('>H', data[8:10])[0]
    out, i, n = [data[:10]], 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack('>H', data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + length].replace(OLD, NEW).replace(OLD_DOT, NEW_DOT)
            out.append(bytes([1]) + struct.pack('>H', len(text)) + text)
            i += 3 + length
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 16: 2, 19: 2, 20: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 17: 4, 18: 4}[tag]
            out.append(data[i:i + 1 + size])
            i += 1 + size
            if tag in (5, 6):
                n += 1
        n += 1
    out.append(data[i:])
    return b''.join(out)


with zipfile.ZipFile(sys.argv[1]) as src, zipfile.ZipFile(sys.argv[2], 'w', zipfile.ZIP_DEFLATED) as dst:
    for item in src.infolist():
        data = src.read(item.filename)
        if item.filename.endswith('.class'):
            data = rewrite_class(data)
        elif item.filename.startswith('META-INF/services/'):
            data = data.replace(OLD_DOT, NEW_DOT)
        dst.writestr(item.filename.replace(OLD.decode(), NEW.decode()), data)
