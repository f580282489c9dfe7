/*
 * Builds and shows the full-screen help guide: a searchable list of topics grouped under section
 * headers, taken from the fixed secciones table, and a detail page for one topic. abrirGuia
 * creates one top bar (Back, title, Done) and a body frame, cuerpo, whose single child is swapped
 * between the persistent list view and a freshly built topic page. The local tema is the shared
 * state: mostrarTema sets it, mostrarLista clears it, and the dialog's key listener reads it to
 * decide whether system Back returns to the list or is left to the dialog. Every edit in the
 * search box redraws the list, filtering topics by title, summary, steps and heads-up text.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

// Guía / Ayuda.

private val secciones = listOf(
    "The basics" to listOf(
        TemaGuia("How the app is laid out", "grid", "The bottom menu and the four areas of the Sampler.",
            listOf("At the bottom: Listen (tracks to write to), Notebook (your lyrics), Sampler, Scales and Settings.",
                "At the top of the Sampler: Pads · Sequence · Keys · Sample.",
                "The row with play, REC, metronome, FX and patterns stays put in all four areas.",
                "Without internet the Sampler and Scales keep working. Listen and Notebook need internet the first time.")),
        TemaGuia("Beats: open, copy and delete", "grid2.fill", "It all comes from the beat name's menu (top left).",
            listOf("Tap the beat's name: My beats, Save a copy, Send to Notebook, Export, New beat, Rename, Instructions and Delete this beat.",
                "Your other beats are in My beats, ready to open.",
                "Everything saves by itself; there's no save button.",
                "Beats live inside the app. To take one out, use Export and send it with Android's share sheet."),
            "Deleting a beat asks for confirmation and can't be undone."),
        TemaGuia("Beat notes (key and notes)", "doc.text", "Write down the beat's key and anything else; it's saved with the beat.",
            listOf("Beat menu › Beat notes (key, notes).",
                "Key: type it, or tap a note (C, D…) and pick major or minor. If you already set the scale in Keys, «Use the one from Keys» copies it.",
                "The key shows under the beat's name, top left.",
                "Notes: anything you want (the hook idea, where each sample is from, who it's for, what's missing).",
                "Close it and it saves by itself; it travels with the beat's copies.")),
        TemaGuia("Tempo, TAP and metronome", "metronome", "The beat's BPM rules the sequence and the loops.",
            listOf("− and + raise or lower the BPM; tap the number to type it.",
                "TAP: tap it along with the music to get the BPM.",
                "The metronome starts off; turn it on only to record.",
                "Pads with «Follows the project tempo» change speed when you change the BPM.")),
        TemaGuia("Banks and pads", "grid.fill", "4 banks of 16 pads, like the 404 and the MPC.",
            listOf("Banks A, B, C and D above the pads.",
                "The top row is 13–16 and the bottom row 1–4.",
                "Pressing a pad plays it and selects it; the panel below shows the selected pad.",
                "The pad menu (⋯ in the panel, or long-press its name) has copy, move, duplicate, chromatic and instrument."))),
    "Bringing in sounds" to listOf(
        TemaGuia("Import", "square.and.arrow.down", "The ways to fill a pad.",
            listOf("Pick the pad and tap Import.",
                "Sounds & packs: Kestrel's (free) and your folders.",
                "Portal (record what plays in YouTube, Instagram, TikTok, Spotify…): only on iPhone and iPad.",
                "From another app (Porthole, AUv3 instruments and generators): only on iPhone and iPad.",
                "From Files: audio or video from the phone or the cloud, with Android's file picker. A screen recording comes in this way too.",
                "Instrument (AUv3 or SoundFont): only on iPhone and iPad. On Android, record a note from your synth with Record, or import it From Files, and play it in Keys."),
            "A sample can be up to 4 minutes long."),
        TemaGuia("Sounds & packs", "square.stack", "Packs with cover art, like a store.",
            listOf("Kestrel tab: tap a pack to see its sounds.",
                "▶ plays the sound; tapping the row puts it on the pad.",
                "«Download all» keeps it on the phone so you can use it without internet.",
                "Mine tab: your folders. The folder with + brings in a folder from your files.",
                "The search looks through every pack.")),
        TemaGuia("Record from the microphone", "mic", "Records straight to the selected pad.",
            listOf("Pick the pad and tap Record.",
                "Talk, sing or play; tap Stop to finish.",
                "Then trim the start and end in Sample.")),
        TemaGuia("Portal: record from other apps", "record.circle", "A tape with the last ~3 minutes that played in another app. Only on iPhone and iPad.",
            listOf("On iPhone/iPad: Import › Portal. The portal bar shows up above the pads.",
                "The first time: Connect › pick «Record to UMP» › Start broadcast. The red dot shows up at the top.",
                "Tap YouTube, Instagram, TikTok, Spotify, SoundCloud or Safari, play it and come back.",
                "What played shows up as a tape: hit play, find the piece and hold a pad to put it in; let go to finish.",
                "«Last time» jumps to where your last visit started; «Clear tape» wipes it.",
                "Closing the portal turns off the broadcast."),
            "Android doesn't have the Portal. To bring in a piece of audio, use Record or From Files. On iPhone: Instagram and TikTok pause when you leave them; Spotify, SoundCloud and YouTube in picture-in-picture keep playing. On iPad, Split View solves it."),
        TemaGuia("From another app (Porthole)", "link", "Records the sound of an AUv3 instrument. Only on iPhone and iPad.",
            listOf("On iPhone/iPad: Import › From another app (Porthole) and pick the app.",
                "What comes in can be heard and seen on the meter.",
                "«Record to pad» records it to the selected pad.",
                "Next time it opens the last app you used by itself.")),
        TemaGuia("Pad with an instrument (piano, bass, synth)", "pianokeys", "The pad plays notes with a SoundFont or an AUv3 app. Only on iPhone and iPad.",
            listOf("On iPhone/iPad: Import › Instrument (AUv3 or SoundFont). Also in the pad menu.",
                "SoundFont from Files (.sf2 or .dls): pick the file and then the sound from the list. It's copied into the beat.",
                "AUv3 instruments: the ones from the synth or piano apps you have installed. «Open the screen» shows their knobs.",
                "«The pad plays» changes the note that sounds when you press the pad.",
                "Play it in Keys, in chromatic or with a MIDI keyboard, and record it like any pad.",
                "«Edit its notes» opens the note editor.",
                "«Convert to sample (this pattern)» records what it plays in the pattern to a free pad and swaps the notes for that sample."),
            "On Android, instruments don't play: a beat made on iPhone keeps them, but convert them to sample there first. The instrument doesn't go through Performance or the pad's FX. To Export or Send to Notebook, convert it to sample first.")),
    "Editing the sound (Sample)" to listOf(
        TemaGuia("Start, end and zoom", "waveform", "Where the piece starts and where it ends.",
            listOf("Drag the Start and End marks on the waveform.",
                "Pinch the waveform (or −/+) to zoom in; drag to move around; double-tap goes back to the whole thing.",
                "Below, the fine zoom with ±1 and ±10 ms tunes the selected mark.",
                "«To the hit» puts the start right before the attack.",
                "Listen: tap the piece; it plays when you let go of the waveform.")),
        TemaGuia("Fade in and fade out", "waveform", "So it comes in and goes out smoothly.",
            listOf("The two fade knobs are in Sample.",
                "The ramp is drawn over the waveform.",
                "It sounds the same when you play and when you export.")),
        TemaGuia("Trim to the selection", "scissors", "Keeps only what's between start and end.",
            listOf("Mark start and end, and tap «Trim to the selection».",
                "«Undo» brings back the audio from before."),
            "The undo is lost when you close the app."),
        TemaGuia("Marks, Chop and Build", "rectangle.split.3x3", "Chop a loop into pieces and lay it out in the sequence.",
            listOf("Tap Marks: each tap adds a mark. Hold your finger for equal parts (2/4/8/16), marks on the hits or to remove the marks.",
                "Drag the numbers on the waveform to fine-tune; tap one for the fine zoom.",
                "Chop: each piece goes to a pad, from the selected pad onward.",
                "Build: chops and also writes the section so each piece lands where it was.",
                "If the loop doesn't fit the BPM, Build lets you set the project to the loop's BPM or stretch the pieces."),
            "Build is undone in Sequence."),
        TemaGuia("Tune", "tuningfork", "Find out what note the sample is in and square it up.",
            listOf("Tune detects the piece's note and the button snaps it to the closest note.",
                "«Listen from the start» and «Play it again when the pitch changes» help you compare.",
                "The tuning fork in the top bar opens a floating piano. «Hold» keeps the note playing; «Scale» tells you which scales fit the notes you mark."),
            "Drums or noise have no clear note: tune by ear with the piano."),
        TemaGuia("Pitch and time", "slider.vertical.3", "Change the note without changing the speed, or the other way around.",
            listOf("Semitones and Cents change the pitch; Time changes the speed (50–200 %).",
                "With the lock they move together, like tape.",
                "«To tempo» makes the piece last 1, 2, 4, 8… beats of the BPM.",
                "«Follows the project tempo»: the pad keeps up with BPM changes. ÷2 and ×2 change how many beats it lasts.")),
        TemaGuia("How the pad plays", "play.circle", "One-shot, Gate, Loop, reverse and polyphonic.",
            listOf("One-shot: plays all the way through even if you let go.",
                "Gate: plays while you hold it.",
                "Loop: repeats until you tap it again.",
                "Reverse (the ⇄ arrows): backwards.",
                "Polyphonic: if you tap it again it stacks on top, and no other pad cuts it.")),
        TemaGuia("Triggers other pads", "link", "A pad makes other pads sound along with it, without putting them in the sequence.",
            listOf("Pick the pad and open Sample › Pad tab.",
                "In «Triggers other pads» tap «Pick a pad» and choose which one plays with it (up to 4).",
                "Every time this pad plays (tapped, by MIDI or in the sequence) those play too, at the same strength.",
                "Good for fattening a hit: kick + sub, snare + clap, a chord across several pads.",
                "To remove one, tap its tag (the one with the ✕).",
                "It comes out the same in exports, loops and stems (each triggered pad in its own stem)."),
            "A triggered pad doesn't trigger others (no chains), and it doesn't trigger in Keys/chromatic."),
        TemaGuia("Sample, Pad and Groups tabs", "square.split.2x1", "Sample, Pad and Groups, all in the Sample area.",
            listOf("On Android they're three tabs inside the Sample area.",
                "On iPhone/iPad they're a floating window: ⌄ or dragging the little bar turns it into a bubble you can drag; tapping the bubble opens it, long-pressing closes it, and ✕ closes it too."))),
    "Playing" to listOf(
        TemaGuia("Keys", "pianokeys", "The selected pad as a piano.",
            listOf("Pick a pad with sound at the top.",
                "From 1 to 4 octaves; the arrows go up and down.",
                "Each key plays its real note. «Plays at» comes from the tuner or is set by hand.",
                "The white border marks the sample's original note; the dots mark the guide scale.",
                "● records the notes into the pattern. «Notes» opens the note editor.")),
        TemaGuia("Chromatic on the pads", "grid.fill", "The 16 pads play notes of the same sound, like the 404 MKII.",
            listOf("Hold a pad with sound for about 1 second, or tap it and press the keyboard button (🎹) next to its name, below the pads.",
                "The pad stays in its spot with its note; the others go up and down a semitone at a time.",
                "«Notes» opens the note editor; «Exit» goes back to the normal pads."),
            "In Gate it doesn't kick in with a held finger (holding already plays it): tap it once and use the keyboard button."),
        TemaGuia("MIDI controller", "pianokeys", "Pads or keyboards over USB-C or Bluetooth.",
            listOf("USB-C: it connects by itself when you plug it in.",
                "Bluetooth: tap the MIDI button › «Connect via Bluetooth» and pick the device from the list.",
                "Without Learn, notes 36–51 play the 16 pads of the bank on screen.",
                "With «Learn»: pick a pad on the screen and hit the one on the controller; the next pad gets picked by itself.",
                "In Keys, a keyboard plays the real note.")),
        TemaGuia("Scales", "music.note", "Find out what scale you're playing in.",
            listOf("Mark notes and the tab tells you the scales they fit in; exact matches come first.",
                "You can hear the scale and use it as a guide in Keys."))),
    "Recording and sequencing" to listOf(
        TemaGuia("Record a pattern", "record.circle", "Record by playing live.",
            listOf("Pick the section at the top (Intro, Verse, Hook…).",
                "REC and then play; hit the pads. What you play stays in the pattern and records over what was there.",
                "In Sequence, the top row has the bars (1/2/4/8), quantize (1/8, 1/16, 1/32 or none) and swing.",
                "The arrow undoes the last thing; the trash can deletes the whole pattern or just the selected pad's hits.")),
        TemaGuia("Sequence", "grid", "The 16-step grid for the bank on screen.",
            listOf("Place: tap a step to add or remove a hit.",
                "Timing: drag a hit to nudge it (1 pt = 1 ms); double-tap puts it back in place.",
                "Volume: drag the hit down to lower it; double-tap = 85 %.",
                "Tapping the sound's name plays it (in Timing, it shifts that whole sound).",
                "Holding the sound's name opens its note editor.")),
        TemaGuia("Note editor", "pianokeys", "Pitch, timing, length and volume of each note of a pad.",
            listOf("It opens by holding the sound's name in Sequence, with «Notes» in Keys or in chromatic, or from the pad's instrument.",
                "Notes: tap a gap to add a note; drag it to change its pitch or place; the right edge makes it longer; tapping a note removes it.",
                "Timing: fine nudge, 1 pt = 1 ms; double-tap = on time.",
                "Volume: drag up or down; double-tap = 85 %.",
                "⋯: snap to the grid, all on time, same volume, remove lengths or delete the pad's notes.",
                "One bar at a time; ‹ › change the bar and ▲▼ the octave."),
            "Note length only counts in Gate, Loop or instrument. In One-shot the sample plays all the way through."),
        TemaGuia("Sections (Intro, Verse, Hook…)", "list.bullet", "Each section is a pattern with a name.",
            listOf("Tap a section at the top to pick it.",
                "Long-press it: Duplicate as «Verse 2», Copy to… another section, Rename or Delete section.",
                "In the Notebook, «Verse 2» comes in as a verse with its name.")),
        TemaGuia("Patterns and chain", "grid.fill", "Switch patterns live, like the 404 MKII.",
            listOf("Pads › Patterns: a 4×4 grid; «+» makes a new one.",
                "Stopped, tapping one starts it. While playing, the one you tap blinks and comes in when the current one finishes its loop.",
                "Tapping the one that's playing stops it; tapping the queued one cancels it. «Now» switches right away.",
                "Chain: tap the patterns in the order you want them to play. Repeat all, Repeat current or Once (stops at the end)."))),
    "Mixing and effects" to listOf(
        TemaGuia("Mixer", "slider.vertical.3", "Volumes for the Master, the groups and each pad.",
            listOf("Pads › Mixer.",
                "Master at the top, then G1–G8 and a row for each pad with sound (bank A–D or All).",
                "M = mute, S = solo. Double-tap the number = 100.",
                "Tapping the pad's name selects it and lets you hear it.",
                "FX on each row (Master, each group and each pad) opens its effects directly; the number tells how many are on.")),
        TemaGuia("Groups G1–G8", "square.stack", "Control several pads together.",
            listOf("In the Groups tab: add or remove pads from each group.",
                "Each group has a name, pitch (added to each pad's), volume, mute and solo.",
                "«They cut each other»: a pad in the group silences the one that was playing (open and closed hi-hat).",
                "«Mode of all the group's pads» changes One-shot/Gate/Loop all at once.")),
        TemaGuia("Effects (FX)", "slider.vertical.3", "Effects on the output, on a pad or on a group.",
            listOf("Tap FX at the top and pick what for: Output (everything), a pad or a group. Or tap FX on a Mixer row and it opens right on that channel.",
                "Up to 4 effects per chain, with bypass and order. The red trash can removes the effect.",
                "On Android the effects are the house ones (UMP). AUv3 effects from other apps are only on iPhone and iPad.",
                "A pad with its own effects doesn't also go through its group's.",
                "Effects are saved with the beat and come out in exports."),
            "A beat made on iPhone keeps its AUv3 effects, but on Android they're bypassed (they don't sound)."),
        TemaGuia("House plugins (UMP)", "slider.vertical.3", "Effects that come with the app: Channel EQ, FET compressor, Space reverb, Dust color, Passive tube EQ, Optical compressor, Precise parametric EQ, Bus mix compressor, Echo tape delay, Drive saturation and Esses de-esser.",
            listOf("In Effects, «Add effect»: «UMP · the house ones» shows up at the top.",
                "Channel: console EQ with high-pass, low-pass, 4 bands and Color (soft saturation). The bells narrow by themselves the more you boost.",
                "FET: fast compressor. Raise the Input to compress more; «All» squashes. Mix = parallel compression. The needle shows how much it pulls down.",
                "Space: Room, Plate, Hall or Infinite reverb. Freeze keeps the tail ringing.",
                "Dust: retro color: vinyl/tape noise, wobble, distortion, digital (bits) and tape. «Amount» raises it all together.",
                "Passive: Pultec-style tube EQ. Lows at 20/30/60/100 Hz with Boost and Atten: raise them together for the trick (fat low end without mud). Highs with Width, High cut and Tube to warm it up.",
                "Optical: LA-2A-style compressor, smooth and glued (vocals, bass, the mix). Raise Reduction to compress and Gain to bring it back up. Limit squeezes harder; 3A is faster and cleaner. Emphasis makes it compress the highs more (tames the «s» sounds).",
                "Precise: 6-band parametric EQ with an analyzer (the gray in the back is what's playing). Tap a point to turn it on and drag it: sideways changes the frequency, up/down the gain. Below you pick the type (bell, shelves, 24 dB high-/low-pass, notch) and the Q.",
                "Bus: SSL-style mix compressor, the glue. Put it on the Output: 2:1 ratio, 30 ms attack, Auto release and lower the Threshold until the needle reads 2-4 dB. The detector Filter keeps the kick from pumping everything.",
                "Echo: tape delay in time with the beat (1/8 · = dotted, 1/8 3 = triplet; Free uses the free Time in ms). Each repeat comes out darker and dirtier; Wear is the tape's wobble. Repeats above 100 % keep ringing by themselves. Ducking lowers the echo while the dry sound plays.",
                "Drive: 4 kinds of saturation: Tape (round), Tube (warm), Transistor (with bite) and Fuzz (broken). Protect lows keeps the bottom clean (the 808 stays round). With Auto gain on, raising the Drive doesn't raise the volume: you hear the color, not «louder».",
                "Esses: de-esser for vocals (and hi-hats that sting). Turn on Listen, move the Frequency until you hear only the «s» sounds, turn it off and lower the Threshold until the needle moves on every «s». Range is the most it pulls down. «Highs only» doesn't touch the body of the voice; «Full band» lowers the whole voice on the «s».",
                "Knobs drag up/down; double-tap puts them back to default.",
                "They sound the same live, in exports and in stems, and they're saved with the beat. Nothing to install.")),
        TemaGuia("Performance", "scope", "Effects you play with your fingers over the whole mix.",
            listOf("Mixer › Performance opens a floating window that stays on top when you switch areas.",
                "Filter (left lows, right highs), Stutter, Cutter, Echo, Lo-fi, Tape stop, Reverse and Pump.",
                "You can use several fingers at once. HOLD keeps them on.",
                "The top corner of each effect locks it to a fixed value (it always sounds like that, wherever you touch).",
                "Closing the window lets go of the effects.")),
        TemaGuia("Copy, move and duplicate pads", "plus.square.on.square", "From the pad menu.",
            listOf("«Duplicate to A12» copies it to the first empty pad.",
                "«Copy to…» and «Move to…» by bank; it warns you if the destination already has a sound.",
                "When you move it, the recorded hits and the pad's effects go with it."))),
    "Getting the beat out" to listOf(
        TemaGuia("Send to Notebook", "doc.text", "The beat as a track to write the lyrics to.",
            listOf("Beat menu › Send to Notebook.",
                "Each section comes out as a loop, plus the full song, with the effects.",
                "It replaces the previous version of the same beat and can open a new song right away.",
                "If you change the beat, it updates by itself when you go into the Notebook."),
            "Pads with an instrument don't come out: convert them to sample first."),
        TemaGuia("Export: full, loops and stems", "folder", "The song, each section as a loop and each channel separately to mix elsewhere.",
            listOf("Beat menu › Export (full, loops, stems).",
                "Full song › By the chain: the patterns in the order and number of times you put them in the chain (like you play it live). It shows up if you built a chain in Patterns.",
                "Full song › All sections: each section twice, in order. Both with a 2-second tail.",
                "Loops by section: a 48 kHz WAV per section (Intro, Verse, Hook…), exact loop and with the effects.",
                "Stems: tap «Get the stems». You get a WAV per channel for each section and for the full song: each pad, or the whole group if the group has effects.",
                "Stems carry their mixer volume and their effects, but not the Output's, so you can finish the mix in your DAW.",
                "«All stems (.zip)» sends them together, one folder per section; or share just one section's.",
                "Everything goes out through Android's share sheet (Drive, WhatsApp, email, your DAW…).",
                "They all start at the same point: drop them together at bar 1 of the DAW, at the same BPM.",
                "Everything also stays in the beat's folder › Loops."),
            "Pads with an instrument don't come out: convert them to sample first. A channel that doesn't play in a section doesn't come out in that folder.")),
    "Listen, Notebook and Settings" to listOf(
        TemaGuia("Listen", "play.circle", "Tracks to write to, on cards.",
            listOf("The cards are grouped into Producers, Yours and Store.",
                "Tap a card to see its tracks; «← All» goes back.",
                "Tap the cover art to listen; Write opens a song with that track.",
                "The search looks by name, genre, key or BPM.",
                "«+ My track» uploads your own audio; what you send from the sampler shows up in «Mine».")),
        TemaGuia("Notebook", "doc.text", "Your lyrics with the track underneath.",
            listOf("Each section of the lyrics (Verse, Hook…) is tied to its loop.",
                "«Play the lyrics» chains the sections in time.",
                "«Follow the lyrics» (in the notebook's Settings): while it plays, the loop switches by itself to the section where the cursor is.")),
        TemaGuia("Settings", "gearshape", "Controller, skin, space and account.",
            listOf("Sampler: MIDI and Bluetooth, and the skin.",
                "Space › Clear downloaded sounds: deletes the Kestrel sounds you downloaded to listen and the temporary files. Beats aren't touched (each one keeps its own copy in its folder).",
                "The skin is the same as the notebook's: change it here or there and it changes in both.",
                "Account & notebook: your account, backup and the web settings."))),
)

/**
 * Everything is built locally on each call, so each opening of the guide starts from the full list
 * with an empty search box.
 */
fun abrirGuia(ctx: Context) {
    // The theme is read once here, so every color used below comes from the theme current when the
    // guide opens, not from one chosen while it is showing.
    val k = Tema.actual
    // Null means the list is showing; non-null is the topic whose page is on screen. The back-key
    // handler at the end depends on this staying in step with what cuerpo holds.
    var tema: TemaGuia? = null

    // Body area under the top bar; it holds exactly one child at a time, either vistaLista or a
    // ScrollView built by mostrarTema, and each switch clears it first.
    val cuerpo = FrameLayout(ctx)
    // The same title view is reused for both screens: mostrarTema writes the topic's title into it
    // and mostrarLista puts "Instructions" back.
    val tituloBarra = texto(ctx, "Instructions", 17f, k.tinta, Typeface.BOLD)
    tituloBarra.gravity = Gravity.CENTER
    // A long topic title is cut with an ellipsis at its end instead of pushing the Back and Done
    // controls aside.
    tituloBarra.ellipsize = TextUtils.TruncateAt.END
    // Back control made of a chevron icon and the word Back; it is only made visible while a topic
    // page is open.
    val atras = fila(LinearLayout(ctx), 2).apply { addView(icono(ctx, "chevron.left", k.acento, 22)); addView(texto(ctx, "Back", 16f, k.acento, Typeface.BOLD)) }
    lateinit var mostrarLista: () -> Unit

    // Lista con buscador + secciones.
    lateinit var d: Dialog
    // Column that pintarLista empties and refills; it sits inside the ScrollView of vistaLista,
    // and its bottom padding leaves room after the last row.
    val lista = columna(LinearLayout(ctx), 6).apply {
        setPadding(dp(ctx, 16), 0, dp(ctx, 16), dp(ctx, 24))
    }
    // Search box; its text survives switches between list and topic because vistaLista, and with
    // it this view, is reattached rather than rebuilt.
    val buscar = EditText(ctx).apply {
        hint = "Search: chromatic, MIDI, portal…"
        // Single line, so pressing Enter cannot add a newline that would end up in the query.
        isSingleLine = true
        setTextColor(k.tinta); setHintTextColor(k.tenue); textSize = 15f
        // Background is the ink color at 8 % alpha, a faint box that follows whichever theme is
        // active.
        background = caja(conAlfa(k.tinta, .08f), 10f, ctx)
        setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
    }
    // List screen: the search box stays fixed at the top and only the ScrollView below it scrolls.
    // The ScrollView has height 0 and weight 1, so it takes whatever height the search box leaves.
    val vistaLista = columna(LinearLayout(ctx)).apply {
        addView(buscar, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .also { it.setMargins(dp(ctx, 16), dp(ctx, 4), dp(ctx, 16), dp(ctx, 4)) })
        // The ScrollView wraps lista, so a long result list scrolls under the search box instead
        // of pushing it off screen.
        addView(ScrollView(ctx).apply { addView(lista) },
            lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    // Called once per card, so every row and every step card gets its own LinearLayout with the
    // panel background and the same padding.
    fun tarjeta() = LinearLayout(ctx).apply {
        setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        background = caja(k.panel, 10f, ctx)
    }
    // Section header: the title is uppercased, e.g. "The basics" becomes "THE BASICS", in a small
    // dimmed bold font. The extra top padding separates it from the previous group of cards.
    fun cabeza(t: String) = texto(ctx, t.uppercase(), 11f, k.tenue, Typeface.BOLD).apply {
        setPadding(dp(ctx, 4), dp(ctx, 14), 0, dp(ctx, 2))
    }

    // Topic page: a summary card, then one numbered card per step, then a "Heads up" card only
    // when the topic has one. The page is rebuilt from scratch each time a topic is opened.
    fun mostrarTema(t: TemaGuia) {
        // Setting tema first lets the back-key handler know a topic is showing, so system Back
        // returns to the list instead of going to the dialog.
        tema = t
        tituloBarra.text = t.titulo
        // Made visible only here; mostrarLista turns it back to INVISIBLE.
        atras.visibility = View.VISIBLE
        val col = columna(LinearLayout(ctx), 8).apply {
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 24))
        }
        // Tarjeta del resumen.
        col.addView(fila(tarjeta(), 12).apply {
            addView(icono(ctx, t.icono, k.acento, 20))
            // Width 0 with weight 1 lets the summary take the space left after the icon and wrap
            // over several lines.
            addView(texto(ctx, t.resumen, 15f).apply { isSingleLine = false },
                lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        col.addView(cabeza("Step by step"))
        // Steps are numbered from the list index plus one, so the first string of pasos shows as
        // 1. A topic with an empty steps list still gets the "Step by step" header with no cards
        // under it.
        t.pasos.forEachIndexed { i, p ->
            col.addView(fila(tarjeta(), 10, false).apply {
                // The number sits centered in a 22×22 dp view whose background is a circle in the
                // accent color, with the accent-contrast ink for the digit.
                addView(texto(ctx, (i + 1).toString(), 12f, k.tintaAcento, Typeface.BOLD).apply {
                    gravity = Gravity.CENTER
                    background = caja(k.acento, 0f, ctx, circulo = true)
                }, lp(dp(ctx, 22), dp(ctx, 22)))
                addView(texto(ctx, p, 15f).apply { isSingleLine = false },
                    lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // The heads-up header and card are added only when ojo is non-null. Topics built without a
        // heads-up text simply end after their last step.
        t.ojo?.let { o ->
            col.addView(cabeza("Heads up"))
            col.addView(tarjeta().apply {
                // Drawn in the dimmed color so the warning reads as a side note below the steps.
                addView(texto(ctx, o, 15f, k.tenue).apply { isSingleLine = false })
            }, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Clearing first also detaches vistaLista, which is what lets mostrarLista add that same
        // view back later; adding a view that still has a parent throws IllegalStateException.
        cuerpo.removeAllViews()
        // The page gets its own ScrollView, so a topic longer than the screen scrolls, and each
        // opening starts at the top.
        cuerpo.addView(ScrollView(ctx).apply { addView(col) })
    }

    // One tappable row per topic: icon, title, up to two lines of summary, and a right chevron.
    // Tapping it opens that topic's page through mostrarTema.
    fun filaTema(t: TemaGuia) = fila(tarjeta(), 12).apply {
        addView(icono(ctx, t.icono, k.acento, 20, true))
        addView(columna(LinearLayout(ctx), 2).apply {
            addView(texto(ctx, t.titulo, 14f, k.tinta, Typeface.BOLD).apply { isSingleLine = false })
            // The summary is capped at two lines with an ellipsis so rows keep a similar height;
            // the full text only appears on the topic page.
            addView(texto(ctx, t.resumen, 12f, k.tenue).apply {
                isSingleLine = false; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            })
        }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(icono(ctx, "chevron.right", k.tenue, 14))
        // Each row captures its own topic t, so a tap opens the right page whether the row came
        // from the full list or from a search result.
        alApretar { mostrarTema(t) }
    }

    // Rebuilds the whole list from secciones on every call, so it works the same on the first draw
    // and after any edit to the search text.
    fun pintarLista() {
        lista.removeAllViews()
        // Surrounding spaces are trimmed, so a query of only spaces counts as empty and shows the
        // full grouped list.
        val q = buscar.text.toString().trim()
        // No query: every section header followed by all its topics, in table order.
        if (q.isEmpty()) {
            for ((titulo, temas) in secciones) {
                lista.addView(cabeza(titulo))
                for (t in temas) lista.addView(filaTema(t),
                    lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        } else {
            // With a query, the sections are flattened and each topic is kept if its title,
            // summary, heads-up or any step contains the query, ignoring case. A null heads-up
            // becomes an empty string, which cannot match a non-empty query. E.g. "midi" keeps
            // "MIDI controller" by its title and also "Pad with an instrument" and "Triggers other
            // pads" through their steps.
            val hay = secciones.flatMap { it.second }.filter { t ->
                (listOf(t.titulo, t.resumen, t.ojo.orEmpty()) + t.pasos)
                    .any { it.contains(q, ignoreCase = true) }
            }
            // Results carry no section headers. When nothing matches, a single dimmed message
            // quoting the query is shown instead of rows.
            if (hay.isEmpty()) {
                lista.addView(texto(ctx, "Nothing for «$q».", 15f, k.tenue)
                    .apply { setPadding(0, dp(ctx, 14), 0, 0) })
            }
            // Matches keep their order from secciones; a topic is listed once even if several of
            // its texts match, because the filter tests each topic only once.
            for (t in hay) lista.addView(filaTema(t),
                lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    // Only afterTextChanged does any work, and it runs on every change, including each typed or
    // deleted character, so the list follows the box live.
    buscar.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        // Redrawing only changes lista; an open topic page stays on screen because vistaLista is
        // not in cuerpo at that moment.
        override fun afterTextChanged(s: Editable?) = pintarLista()
    })

    // Back to the list: clears tema, restores the "Instructions" title and puts the same
    // vistaLista back, so the search text and current results are kept.
    mostrarLista = {
        tema = null
        tituloBarra.text = "Instructions"
        atras.visibility = View.INVISIBLE
        cuerpo.removeAllViews(); cuerpo.addView(vistaLista)
    }
    // Tapping Back does the same thing as system Back while a topic is open.
    atras.alApretar { mostrarLista() }

    // Root layout: the top bar, then cuerpo with height 0 and weight 1, which takes all the height
    // the bar leaves.
    val raiz = columna(LinearLayout(ctx)).apply {
        addView(fila(LinearLayout(ctx), 8).apply {
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
            addView(atras)
            // The title has weight 1, so it takes the width between Back and Done, and its
            // centered gravity centers the text in that space.
            addView(tituloBarra, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(texto(ctx, "Done", 16f, k.acento, Typeface.BOLD).apply {
                setPadding(dp(ctx, 6), dp(ctx, 4), 0, dp(ctx, 4)); alApretar { d.dismiss() }
            })
        }, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(cuerpo, lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    // Fills the list first and then attaches it, so the guide opens on the complete grouped list.
    pintarLista(); mostrarLista()
    // The dialog is created only after raiz is fully built.
    d = pantalla(ctx, raiz)
    // Atrás del sistema: si estás en un tema, regresa a la lista; si no, sigue el comportamiento normal.
    d.setOnKeyListener { _, codigo, e ->
        if (codigo == android.view.KeyEvent.KEYCODE_BACK && tema != null) {
            // Both the key-down and key-up of Back return true while a topic is open, so the
            // dialog does not act on either, but only the up event goes back to the list, so one
            // press moves back exactly once. The if runs as a statement and true is the value of
            // the block.
            if (e.action == android.view.KeyEvent.ACTION_UP) mostrarLista(); true
        } else false
    }
}
