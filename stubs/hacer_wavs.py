# Stand-in (not the product): makes the short WAVs of the packs CDN stand-in (stubs/packs/), 16-bit mono at 8 kHz.
import math, os, random, struct, wave

SR = 8000
random.seed(9)

def tono(f, seg, caida):
    return [math.sin(2 * math.pi * f * i / SR) * math.exp(-caida * i / SR) for i in range(int(seg * SR))]

def bombo(seg=0.25):
    fase, out = 0.0, []
    for i in range(int(seg * SR)):
        fase += 2 * math.pi * (50 + 100 * math.exp(-30 * i / SR)) / SR
        out.append(math.sin(fase) * math.exp(-12 * i / SR))
    return out

def ruido(seg, caida):
    return [random.uniform(-1, 1) * math.exp(-caida * i / SR) for i in range(int(seg * SR))]

SONIDOS = {
    "bateria-minima/kick.wav": bombo(),
    "bateria-minima/snare.wav": [a * .6 + b * .4 for a, b in zip(ruido(.2, 18), tono(190, .2, 25))],
    "bateria-minima/hat.wav": ruido(.08, 60),
    "teclas-basicas/notas/do grave.wav": tono(130.81, .3, 6),
    "teclas-basicas/notas/mi.wav": tono(164.81, .3, 6),
    "mis-sonidos/blip.wav": tono(880, .12, 30),
}

base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "packs")
for ruta, x in SONIDOS.items():
    f = os.path.join(base, ruta)
    os.makedirs(os.path.dirname(f), exist_ok=True)
    with wave.open(f, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(SR)
        w.writeframes(b"".join(struct.pack("<h", int(max(-1, min(1, v)) * 0.8 * 32767)) for v in x))
