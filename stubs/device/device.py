#!/usr/bin/env python3
# Stands in for a new smart device (plug, light or sensor) in pairing mode: the real device sniffs
# the app's pairing broadcast (empty UDP datagrams to 239.x.y.z:7200, the data carried in the group
# address itself, see multicast/MulticastSender), joins the Wi-Fi it names and binds itself to the
# user whose token it heard, in the cloud. This one reads the datagrams on the loopback device with
# a raw AF_PACKET socket (root; 239.0.0.0/8 must be routed to lo), prints each field it decodes, and
# binds itself in the cloud stand-in: POST https://127.0.0.1/smart/device/bind {deviceId, userId}.
# Usage: device.py DEVICEID [seconds to listen, default 300]
import socket, ssl, sys, time, urllib.parse, urllib.request

IDX = [0x5, 0x7, 0x9, 0xa, 0xe, 0x0, 0xb, 0x1, 0xc, 0x2, 0x3, 0x6, 0x8, 0xf, 0x4, 0xd]
XOR = [0x69, 0x32, 0x57, 0x4d, 0x3a, 0x6e, 0x22, 0x36, 0x72, 0x41, 0x61, 0x28, 0x56, 0x76, 0x11, 0x54]
NAMES = {81: 'ssid', 82: 'password', 83: 'phone ip', 86: 'account', 84: 'server key', 93: 'user token'}
PORT = 7200
PACKET_OUTGOING = 4


def bind(device_id, user_id):
    data = urllib.parse.urlencode({'deviceId': device_id, 'userId': user_id}).encode()
    ctx = ssl._create_unverified_context()
    with urllib.request.urlopen('https://127.0.0.1/smart/device/bind', data, timeout=10, context=ctx) as r:
        return r.read().decode()


def main():
    device_id = sys.argv[1]
    if len(device_id) != 15 or device_id[0] != 'A' or device_id[2:5] != '00A':
        sys.exit('device id: 15 characters, product code A?00A, type code, serial (e.g. A000A1100000001)')
    deadline = time.time() + (float(sys.argv[2]) if len(sys.argv) > 2 else 300)
    s = socket.socket(socket.AF_PACKET, socket.SOCK_RAW, socket.htons(0x0800))
    s.setsockopt(socket.SOL_SOCKET, socket.SO_RCVBUF, 1 << 22)
    s.bind(('lo', 0))
    s.settimeout(1)
    print('listening on lo for', device_id, flush=True)
    prev = None       # previous group address (4 octets), to find a header pair
    field = None      # [tag, length, key, bytearray, set of positions seen]
    done = {}
    while time.time() < deadline and not (93 in done and set(NAMES) <= set(done)):
        try:
            frame, addr = s.recvfrom(65535)
        except socket.timeout:
            continue
        if addr[2] == PACKET_OUTGOING or len(frame) < 42:
            continue
        ip = frame[14:]
        ihl = (ip[0] & 0xF) * 4
        if ip[9] != 17 or ip[16] != 239 or int.from_bytes(ip[ihl + 2:ihl + 4], 'big') != PORT:
            continue
        o = ip[16:20]
        if prev and o[1] == (~prev[1] & 0x7F) and o[2] == 255 - prev[2] and o[3] == prev[3]:
            field = [prev[2] ^ 0x47, prev[1] ^ 0x3A, prev[3], bytearray(prev[1] ^ 0x3A), set()]
        elif field and o[3] == o[1] ^ o[2] ^ field[0]:
            v = o[1] ^ field[2]
            pos = (v & 0xF0) | IDX[v & 0xF]
            if pos < field[1]:
                field[3][pos] = o[2] ^ field[2] ^ XOR[pos & 0xF]
                field[4].add(pos)
        prev = o
        if field and len(field[4]) == field[1] and field[0] not in done:
            tag, value = field[0], field[3].decode('utf-8', 'replace')
            done[tag] = value
            print('%d %s=%s' % (tag, NAMES.get(tag, '?'), value), flush=True)
            if tag == 93:
                print('bind', bind(device_id, value), flush=True)
    sys.exit(0 if 93 in done else 1)


if __name__ == '__main__':
    main()
