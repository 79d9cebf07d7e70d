#!/usr/bin/env python3
# Makes the placeholder archive that stands for the real game data (which is not shipped with this
# project): stubs/gamedata.zip, served by the stand-in server as https://files.example/generals-zh/gamedata.zip,
# and src/main/assets/gamedata-manifest.json, which describes it. Deterministic: running it again
# gives identical bytes. Run from anywhere: python3 stubs/make-gamedata.py
import hashlib, json, os, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ARCHIVE = os.path.join(ROOT, "stubs", "gamedata.zip")
MANIFEST = os.path.join(ROOT, "src", "main", "assets", "gamedata-manifest.json")


def placeholder(name, size):
    # "BIGF" magic, then a text label, then bytes from a SHA-256 chain seeded by the name.
    head = b"BIGF" + ("placeholder archive, not game data: %s\n" % name).encode()
    body, block = bytearray(head), hashlib.sha256(name.encode()).digest()
    while len(body) < size:
        body += block
        block = hashlib.sha256(block).digest()
    return bytes(body[:size])


ENTRIES = [
    ("INIZH.big", placeholder("INIZH.big", 4096)),
    ("EnglishZH.big", placeholder("EnglishZH.big", 3072)),
    ("W3DZH.big", placeholder("W3DZH.big", 5120)),
    ("ZH_Generals/INI.big", placeholder("ZH_Generals/INI.big", 2048)),
    ("Data/Scripts/SkirmishScripts.scb",
     b"Placeholder skirmish scripts: the real game data is not shipped with this project.\n"),
]

with zipfile.ZipFile(ARCHIVE, "w") as archive:
    for name, data in ENTRIES:
        info = zipfile.ZipInfo(name, date_time=(2020, 1, 1, 0, 0, 0))
        # Stored, not deflated: the bytes then do not depend on the zlib version.
        info.compress_type = zipfile.ZIP_STORED
        info.external_attr = 0o644 << 16
        info.create_system = 3
        archive.writestr(info, data)

with open(ARCHIVE, "rb") as archive:
    packed = archive.read()
manifest = {
    "url": "https://files.example/generals-zh/gamedata.zip",
    "fileId": 1,
    "size": len(packed),
    "sha256": hashlib.sha256(packed).hexdigest(),
    "unpacked": sum(len(data) for _, data in ENTRIES),
    "files": [{"path": name, "size": len(data), "sha256": hashlib.sha256(data).hexdigest()}
              for name, data in ENTRIES],
}
with open(MANIFEST, "w", encoding="utf-8", newline="\n") as output:
    output.write(json.dumps(manifest, indent=2) + "\n")
