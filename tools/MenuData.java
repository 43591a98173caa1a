/*
 * Builds the binary data files for a set of menus and writes them into the directory named by the
 * first argument. main checks that each of five locales has text and list tables shaped like the
 * English ones, then packs those tables, the MENUS map and LAYOUTS into one offset-indexed
 * little-endian file per locale through Buf and menuFile. It also writes a fixed team file per
 * locale. After the locale loop, font() writes a glyph map, an accent table, palette blocks and a
 * 1-bit indexed PNG, and images() writes small RGBA PNGs through the shared png and chunk helpers.
 * The static initializer fills MENUS before main runs, and main sets dir before any call to write.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.*;
import java.util.zip.*;

/**
 * Writes the menu's data files (menu_xx.bin, International_xx, font, small images) into a
 * resource directory. Run: java tools/MenuData.java src/main/resources
 * All content is plain placeholder content; formats follow FifaMenu / AppMidlet.
 */
public class MenuData {
    /**
     * Output directory shared by every write call; main assigns it before writing anything.
     */
    static File dir;

    public static void main(String[] a) throws Exception {
        // Falls back to src/main/resources when no argument is given. The result of mkdirs is
        // ignored, so a directory that cannot be created only shows up as an exception when write
        // opens its first file.
        dir = new File(a.length > 0 ? a[0] : "src/main/resources");
        dir.mkdirs();
        // locales, texts, lists and menuSizes are parallel arrays indexed by i, so their orders
        // must stay in step: index 1 pairs "fr" with TEXTS_FR, LISTS_FR and 9748.
        String[] locales = {"en", "fr", "de", "it", "es"};
        String[][] texts = {TEXTS, TEXTS_FR, TEXTS_DE, TEXTS_IT, TEXTS_ES};
        String[][][] lists = {LISTS, LISTS_FR, LISTS_DE, LISTS_IT, LISTS_ES};
        int[] menuSizes = {8660, 9748, 8964, 9268, 9756};    // FifaMenu.menuSizes: a longer file is cut
        for (int i = 0; i < locales.length; i++) {
            // Only the shape is compared: the text count, the list count and then each list's
            // length. A translation can hold different words but never a different number of
            // entries. Lists shared by reference, such as LISTS[9] and LISTS[11], always pass.
            boolean same = texts[i].length == TEXTS.length && lists[i].length == LISTS.length;
            for (int j = 0; same && j < LISTS.length; j++) same = lists[i][j].length == LISTS[j].length;
            if (!same) throw new IllegalStateException(locales[i] + ": tables differ from the English ones");
            // The same English-shaped MENUS and LAYOUTS are packed with each locale's strings, so
            // text and list indices in MENUS mean the same thing in every language.
            byte[] menu = menuFile(texts[i], lists[i]);
            if (menu.length > menuSizes[i]) throw new IllegalStateException("menu_" + locales[i] + ".bin too big");
            write("menu_" + locales[i] + ".bin", menu);
            // teamFile takes no locale input, so all five International_ files hold identical
            // bytes.
            write("International_" + locales[i], teamFile());
        }
        // The font and image files are written once, after the locale loop, because they do not
        // depend on the language.
        font();
        images();
    }

    /**
     * Creates or truncates the file in dir and writes the whole array, closing the stream even if
     * the write throws.
     */
    static void write(String name, byte[] b) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) { o.write(b); }
        // Prints the file name and byte count as a progress line.
        System.out.println(name + " " + b.length);
    }

    // ---------------------------------------------------------------- menu file

    static final String[] TEXTS = {
        "", "FOOTBALL", "PLAY", "LANGUAGE", "HELP", "EXIT", "SOUND", "VIBRATION", "SKILL", "MATCH LENGTH", // 0-9
        "BACK", "OK", "NEXT", "CONTINUE", "NEW TOURNAMENT", "A TOURNAMENT IS", "IN PROGRESS.",            // 10-16
        "16 TEAMS, FOUR KNOCKOUT ROUNDS. WIN THEM ALL TO LIFT THE CUP.",                                 // 17
        "SELECT TEAM", "SELECT TEAMS", "CHOOSE SIDE", "PLAY MATCH", "SELECT", "KICK OFF", "VS",         // 18-24
        "RESUME", "QUIT MATCH", "YES", "NO", "START", "EXIT THE GAME?", "SUBSTITUTES",                  // 25-31
        "QUIT THE MATCH?", "CHAMPIONS!", "YOU HAVE WON THE CUP.", "KNOCKED OUT IN THE",                 // 32-35
        "GOALS", "SHOTS", "ON TARGET", "CORNERS", "FOULS",                                               // 36-40
        "FOOTBALL\nVERSION $VERSION$\n\nA SMALL FOOTBALL GAME. TEAMS, PLAYERS AND NAMES ARE INVENTED.",  // 41 about
        "USE 2, 4, 6, 8 OR THE ARROWS TO MOVE. 5 OR FIRE PASSES, THE STAR KEY OR THE RIGHT SOFT KEY SHOOTS AND TACKLES. IN MENUS THE LEFT SOFT KEY SELECTS, THE RIGHT ONE GOES BACK. IN A MATCH THE LEFT SOFT KEY PAUSES.",
        "A SINGLE MATCH BETWEEN ANY TWO TEAMS. PICK BOTH TEAMS, THEN CHOOSE YOUR SIDE.",
        "PICK A TEAM AND WIN FOUR KNOCKOUT MATCHES. THE TOURNAMENT IS SAVED BETWEEN MATCHES.",
        "A PENALTY SHOOT-OUT. FIVE KICKS EACH, THEN SUDDEN DEATH.",
        "SELECT A PLAYER, THEN SELECT ANOTHER TO SWAP THEM. THE FIRST ELEVEN START.",
        "CHOOSE HOW YOUR PLAYERS LINE UP. LEFT AND RIGHT CHANGE THE FORMATION.",
        "CHOOSE HOW YOUR TEAM PLAYS. LEFT AND RIGHT CHANGE THE TACTIC.",
        "SOUND, VIBRATION, SKILL, MATCH LENGTH AND LANGUAGE. OK KEEPS THE CHANGES, BACK DROPS THEM.",
        "DURING A MATCH THE LEFT SOFT KEY PAUSES. FROM THE PAUSE MENU YOU CAN CHANGE PLAYERS OR QUIT.",  // 50
        "ABOUT", "CONTROLS", "FRIENDLY", "TOURNAMENT", "PENALTIES", "SQUAD", "FORMATION", "TACTICS",    // 51-58
        "OPTIONS", "PAUSE", "POSSESSION",                                                                 // 59-61
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "DONE", "", "MATCH", "BRACKET" // 62-70
    };

    /**
     * Cell lists, indexed by list number. In MENUS, entries of type 4 use param values 2, 7, 8, 9
     * and 6, the same numbers as the OFF/ON, skill, length, language and role lists. Lists 12 and
     * 13 are empty but keep their slots, so every later list keeps its index.
     */
    static final String[][] LISTS = {
        {"", "FRIENDLY", "TOURNAMENT", "PENALTIES"},                                                     // 0 game mode
        {"LAST 16", "QUARTER-FINAL", "SEMI-FINAL", "FINAL"},                                             // 1 round lost
        {"OFF", "ON"},                                                                                   // 2
        {"HALF TIME", "FULL TIME", "EXTRA TIME", "PENALTIES", "HALF TIME", "KICK OFF", "YOU WIN", "YOU LOSE", "DRAW"},
        {"THROW IN", "GOAL KICK", "CORNER", "FREE KICK", "PENALTY", "GOAL!", "OWN GOAL", "BOOKED", "SENT OFF"},
        {"PO", "NAME", "PL", "TE", "SP", "PA", "SH", "TA", "ST"},                                  // 5 squad heads
        {"GK", "LB", "CB", "RB", "LM", "CM", "RM", "AM", "LF", "CF", "FW"},                             // 6 roles
        {"EASY", "NORMAL", "HARD"},                                                                      // 7 skill
        {"SHORT", "NORMAL", "LONG"},                                                                     // 8 length
        {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"},                             // 9
        {"DEFENSIVE", "BALANCED", "ATTACKING", "STRIKERS UP", "WIDE", "NARROW"},                         // 10 tactics
        {"4-4-2", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "3-4-3", "5-4-1"},                                // 11 forms
        {}, {},                                                                                          // 12, 13
        {"LAST 16", "QUARTER-FINALS", "SEMI-FINALS", "FINAL", "WINNER", "FRIENDLY"}                      // 14 rounds
    };

    // French, German, Italian and Spanish: the same entries in the same order. The line with
    // $VERSION$ stays ASCII; the match cards (lists 3, 4) use the match font, which has accents but
    // no C cedilla, sharp s or inverted marks.

    static final String[] TEXTS_FR = {
        "", "FOOTBALL", "JOUER", "LANGUE", "AIDE", "QUITTER", "SON", "VIBREUR", "NIVEAU", "DUR\u00c9E DU MATCH",
        "RETOUR", "OK", "SUIVANT", "CONTINUER", "NOUVEAU TOURNOI", "UN TOURNOI EST", "EN COURS.",
        "16 \u00c9QUIPES, QUATRE TOURS \u00c0 \u00c9LIMINATION DIRECTE. GAGNEZ-LES TOUS POUR SOULEVER LA COUPE.",
        "CHOIX D'\u00c9QUIPE", "CHOIX D'\u00c9QUIPES", "CHOIX DU CAMP", "JOUER LE MATCH", "CHOISIR", "COUP D'ENVOI", "CONTRE",
        "REPRENDRE", "QUITTER LE MATCH", "OUI", "NON", "COMMENCER", "QUITTER LE JEU ?", "REMPLA\u00c7ANTS",
        "QUITTER LE MATCH ?", "CHAMPIONS !", "VOUS AVEZ GAGN\u00c9 LA COUPE.", "\u00c9LIMIN\u00c9 EN",
        "BUTS", "TIRS", "CADR\u00c9S", "CORNERS", "FAUTES",
        "FOOTBALL\nVERSION $VERSION$\n\nUN PETIT JEU DE FOOTBALL. \u00c9QUIPES, JOUEURS ET NOMS SONT INVENT\u00c9S.",
        "2, 4, 6, 8 OU LES FL\u00c8CHES D\u00c9PLACENT. 5 OU FEU FAIT UNE PASSE, LA TOUCHE \u00c9TOILE OU LA TOUCHE DROITE TIRE ET TACLE. DANS LES MENUS LA TOUCHE GAUCHE CHOISIT, LA DROITE REVIENT. EN MATCH LA TOUCHE GAUCHE MET EN PAUSE.",
        "UN MATCH ENTRE DEUX \u00c9QUIPES AU CHOIX. CHOISISSEZ LES DEUX \u00c9QUIPES, PUIS VOTRE CAMP.",
        "CHOISISSEZ UNE \u00c9QUIPE ET GAGNEZ QUATRE MATCHS \u00c0 \u00c9LIMINATION DIRECTE. LE TOURNOI EST SAUVEGARD\u00c9 ENTRE LES MATCHS.",
        "UNE S\u00c9ANCE DE TIRS AU BUT. CINQ TIRS CHACUN, PUIS MORT SUBITE.",
        "CHOISISSEZ UN JOUEUR, PUIS UN AUTRE POUR LES \u00c9CHANGER. LES ONZE PREMIERS JOUENT.",
        "CHOISISSEZ LE PLACEMENT DE VOS JOUEURS. GAUCHE ET DROITE CHANGENT LA FORMATION.",
        "CHOISISSEZ LE JEU DE VOTRE \u00c9QUIPE. GAUCHE ET DROITE CHANGENT LA TACTIQUE.",
        "SON, VIBREUR, NIVEAU, DUR\u00c9E DU MATCH ET LANGUE. OK GARDE LES CHANGEMENTS, RETOUR LES ANNULE.",
        "EN MATCH LA TOUCHE GAUCHE MET EN PAUSE. LE MENU PAUSE PERMET DE CHANGER DE JOUEURS OU D'ABANDONNER.",
        "\u00c0 PROPOS", "COMMANDES", "AMICAL", "TOURNOI", "TIRS AU BUT", "EFFECTIF", "FORMATION", "TACTIQUE",
        "OPTIONS", "PAUSE", "POSSESSION",
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "TERMIN\u00c9", "", "MATCH", "TABLEAU"
    };

    /**
     * French lists. Entries 9 and 11 are the English arrays by reference, because language names
     * and formation strings are the same in every locale. This keeps their lengths equal to the
     * English ones by construction.
     */
    static final String[][] LISTS_FR = {
        {"", "AMICAL", "TOURNOI", "TIRS AU BUT"},
        {"HUITI\u00c8MES", "QUARTS", "DEMI-FINALE", "FINALE"},
        {"NON", "OUI"},
        {"MI-TEMPS", "FIN DU MATCH", "PROLONGATIONS", "TIRS AU BUT", "MI-TEMPS", "COUP D'ENVOI", "VICTOIRE", "D\u00c9FAITE", "MATCH NUL"},
        {"TOUCHE", "SIX M\u00c8TRES", "CORNER", "COUP FRANC", "PENALTY", "BUT !", "CONTRE SON CAMP", "AVERTI", "EXPULS\u00c9"},
        {"PO", "NOM", "PL", "TE", "VI", "PA", "TI", "TA", "EN"},
        {"GB", "DG", "DC", "DD", "MG", "MC", "MD", "MO", "AG", "AC", "AV"},
        {"FACILE", "NORMAL", "DIFFICILE"},
        {"COURTE", "NORMALE", "LONGUE"},
        LISTS[9],
        {"D\u00c9FENSIVE", "\u00c9QUILIBR\u00c9E", "OFFENSIVE", "ATTAQUE HAUTE", "LARGE", "SERR\u00c9E"},
        LISTS[11], {}, {},
        {"HUITI\u00c8MES", "QUARTS DE FINALE", "DEMI-FINALES", "FINALE", "VAINQUEUR", "AMICAL"}
    };

    /**
     * German texts. Entries 12 and 13 are both "WEITER"; the check in main counts entries and
     * never compares their contents.
     */
    static final String[] TEXTS_DE = {
        "", "FUSSBALL", "SPIELEN", "SPRACHE", "HILFE", "BEENDEN", "TON", "VIBRATION", "ST\u00c4RKE", "SPIELDAUER",
        "ZUR\u00dcCK", "OK", "WEITER", "WEITER", "NEUES TURNIER", "EIN TURNIER", "L\u00c4UFT NOCH.",
        "16 TEAMS, VIER K.-O.-RUNDEN. GEWINNE SIE ALLE, UM DEN POKAL ZU HOLEN.",
        "TEAM W\u00c4HLEN", "TEAMS W\u00c4HLEN", "SEITE W\u00c4HLEN", "SPIEL STARTEN", "W\u00c4HLEN", "ANSTOSS", "GEGEN",
        "FORTSETZEN", "SPIEL VERLASSEN", "JA", "NEIN", "START", "SPIEL BEENDEN?", "AUSWECHSELN",
        "SPIEL VERLASSEN?", "MEISTER!", "DU HAST DEN POKAL GEWONNEN.", "AUSGESCHIEDEN IM",
        "TORE", "SCH\u00dcSSE", "AUFS TOR", "ECKEN", "FOULS",
        "FUSSBALL\nVERSION $VERSION$\n\nEIN KLEINES FUSSBALLSPIEL. TEAMS, SPIELER UND NAMEN SIND ERFUNDEN.",
        "2, 4, 6, 8 ODER DIE PFEILE BEWEGEN. 5 ODER FEUER PASST, DIE STERNTASTE ODER DIE RECHTE SOFTTASTE SCHIESST UND GR\u00c4TSCHT. IN MEN\u00dcS W\u00c4HLT DIE LINKE SOFTTASTE, DIE RECHTE GEHT ZUR\u00dcCK. IM SPIEL PAUSIERT DIE LINKE SOFTTASTE.",
        "EIN EINZELNES SPIEL ZWISCHEN ZWEI BELIEBIGEN TEAMS. W\u00c4HLE BEIDE TEAMS, DANN DEINE SEITE.",
        "W\u00c4HLE EIN TEAM UND GEWINNE VIER K.-O.-SPIELE. DAS TURNIER WIRD ZWISCHEN DEN SPIELEN GESPEICHERT.",
        "EIN ELFMETERSCHIESSEN. F\u00dcNF SCH\u00dcSSE JE TEAM, DANN GEHT ES SCHUSS UM SCHUSS.",
        "W\u00c4HLE EINEN SPIELER, DANN EINEN ANDEREN, UM SIE ZU TAUSCHEN. DIE ERSTEN ELF SPIELEN.",
        "W\u00c4HLE, WIE DEINE SPIELER STEHEN. LINKS UND RECHTS \u00c4NDERN DIE AUFSTELLUNG.",
        "W\u00c4HLE, WIE DEIN TEAM SPIELT. LINKS UND RECHTS \u00c4NDERN DIE TAKTIK.",
        "TON, VIBRATION, ST\u00c4RKE, SPIELDAUER UND SPRACHE. OK BEH\u00c4LT DIE \u00c4NDERUNGEN, ZUR\u00dcCK VERWIRFT SIE.",
        "IM SPIEL PAUSIERT DIE LINKE SOFTTASTE. IM PAUSENMEN\u00dc KANNST DU SPIELER WECHSELN ODER AUFGEBEN.",
        "INFO", "STEUERUNG", "TESTSPIEL", "TURNIER", "ELFMETER", "KADER", "AUFSTELLUNG", "TAKTIK",
        "OPTIONEN", "PAUSE", "BALLBESITZ",
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "FERTIG", "", "SPIEL", "TURNIERBAUM"
    };

    /**
     * German lists, laid out like LISTS_FR, with LISTS[9] and LISTS[11] shared.
     */
    static final String[][] LISTS_DE = {
        {"", "TESTSPIEL", "TURNIER", "ELFMETER"},
        {"ACHTELFINALE", "VIERTELFINALE", "HALBFINALE", "FINALE"},
        {"AUS", "AN"},
        {"HALBZEIT", "ABPFIFF", "VERL\u00c4NGERUNG", "ELFMETER", "HALBZEIT", "ANSTOSS", "GEWONNEN", "VERLOREN", "UNENTSCHIEDEN"},
        {"EINWURF", "ABSTOSS", "ECKBALL", "FREISTOSS", "ELFMETER", "TOR!", "EIGENTOR", "VERWARNUNG", "PLATZVERWEIS"},
        {"PO", "NAME", "PL", "TE", "TM", "PA", "SC", "ZW", "AU"},
        {"TW", "LV", "IV", "RV", "LM", "ZM", "RM", "OM", "LS", "MS", "ST"},
        {"LEICHT", "NORMAL", "SCHWER"},
        {"KURZ", "NORMAL", "LANG"},
        LISTS[9],
        {"DEFENSIV", "AUSGEWOGEN", "OFFENSIV", "STURM VORNE", "BREIT", "ENG"},
        LISTS[11], {}, {},
        {"ACHTELFINALE", "VIERTELFINALE", "HALBFINALE", "FINALE", "SIEGER", "TESTSPIEL"}
    };

    /**
     * Italian texts. The accented capitals are Latin-1 characters, so Buf.text writes each one as
     * a single byte.
     */
    static final String[] TEXTS_IT = {
        "", "CALCIO", "GIOCA", "LINGUA", "AIUTO", "ESCI", "AUDIO", "VIBRAZIONE", "LIVELLO", "DURATA PARTITA",
        "INDIETRO", "OK", "AVANTI", "CONTINUA", "NUOVO TORNEO", "C'\u00c8 UN TORNEO", "IN CORSO.",
        "16 SQUADRE, QUATTRO TURNI A ELIMINAZIONE DIRETTA. VINCILI TUTTI PER ALZARE LA COPPA.",
        "SCEGLI SQUADRA", "SCEGLI SQUADRE", "SCEGLI IL LATO", "GIOCA LA PARTITA", "SCEGLI", "INIZIA", "CONTRO",
        "RIPRENDI", "LASCIA PARTITA", "S\u00cc", "NO", "INIZIA", "USCIRE DAL GIOCO?", "SOSTITUZIONI",
        "LASCIARE LA PARTITA?", "CAMPIONI!", "HAI VINTO LA COPPA.", "ELIMINATO",
        "GOL", "TIRI", "IN PORTA", "ANGOLI", "FALLI",
        "CALCIO\nVERSIONE $VERSION$\n\nUN PICCOLO GIOCO DI CALCIO. SQUADRE, GIOCATORI E NOMI SONO INVENTATI.",
        "2, 4, 6, 8 O LE FRECCE MUOVONO. 5 O FUOCO PASSA, IL TASTO ASTERISCO O IL TASTO DESTRO TIRA E CONTRASTA. NEI MENU IL TASTO SINISTRO SCEGLIE, IL DESTRO TORNA INDIETRO. IN PARTITA IL TASTO SINISTRO METTE IN PAUSA.",
        "UNA PARTITA TRA DUE SQUADRE QUALSIASI. SCEGLI LE DUE SQUADRE, POI IL TUO LATO.",
        "SCEGLI UNA SQUADRA E VINCI QUATTRO PARTITE A ELIMINAZIONE DIRETTA. IL TORNEO VIENE SALVATO TRA LE PARTITE.",
        "UNA SERIE DI RIGORI. CINQUE TIRI A TESTA, POI AD OLTRANZA.",
        "SCEGLI UN GIOCATORE, POI UN ALTRO PER SCAMBIARLI. I PRIMI UNDICI GIOCANO.",
        "SCEGLI COME SI SCHIERANO I TUOI GIOCATORI. SINISTRA E DESTRA CAMBIANO IL MODULO.",
        "SCEGLI COME GIOCA LA TUA SQUADRA. SINISTRA E DESTRA CAMBIANO LA TATTICA.",
        "AUDIO, VIBRAZIONE, LIVELLO, DURATA PARTITA E LINGUA. OK CONSERVA LE MODIFICHE, INDIETRO LE ANNULLA.",
        "IN PARTITA IL TASTO SINISTRO METTE IN PAUSA. DAL MENU PAUSA PUOI CAMBIARE GIOCATORI O ABBANDONARE.",
        "INFO", "COMANDI", "AMICHEVOLE", "TORNEO", "RIGORI", "ROSA", "MODULO", "TATTICA",
        "OPZIONI", "PAUSA", "POSSESSO",
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "FATTO", "", "PARTITA", "TABELLONE"
    };

    /**
     * Italian lists, with the same shared entries 9 and 11 as the other translations.
     */
    static final String[][] LISTS_IT = {
        {"", "AMICHEVOLE", "TORNEO", "RIGORI"},
        {"AGLI OTTAVI", "AI QUARTI", "IN SEMIFINALE", "IN FINALE"},
        {"NO", "S\u00cc"},
        {"INTERVALLO", "FINE PARTITA", "SUPPLEMENTARI", "RIGORI", "INTERVALLO", "CALCIO D'INIZIO", "HAI VINTO", "HAI PERSO", "PAREGGIO"},
        {"RIMESSA", "RINVIO", "ANGOLO", "PUNIZIONE", "RIGORE", "GOL!", "AUTOGOL", "AMMONITO", "ESPULSO"},
        {"RU", "NOME", "PO", "TE", "VE", "PA", "TI", "CO", "RE"},
        {"PO", "TS", "DC", "TD", "ES", "CC", "ED", "TQ", "AS", "CA", "AT"},
        {"FACILE", "NORMALE", "DIFFICILE"},
        {"BREVE", "NORMALE", "LUNGA"},
        LISTS[9],
        {"DIFENSIVA", "EQUILIBRATA", "OFFENSIVA", "PUNTE ALTE", "LARGA", "STRETTA"},
        LISTS[11], {}, {},
        {"OTTAVI", "QUARTI", "SEMIFINALI", "FINALE", "VINCITORE", "AMICHEVOLE"}
    };

    /**
     * Spanish texts. The inverted marks and the Ñ are in Latin-1, so they encode as single bytes.
     * The font maps them to its extra and accent records.
     */
    static final String[] TEXTS_ES = {
        "", "F\u00daTBOL", "JUGAR", "IDIOMA", "AYUDA", "SALIR", "SONIDO", "VIBRACI\u00d3N", "NIVEL", "DURACI\u00d3N",
        "ATR\u00c1S", "OK", "SEGUIR", "CONTINUAR", "NUEVO TORNEO", "HAY UN TORNEO", "EN CURSO.",
        "16 EQUIPOS, CUATRO RONDAS ELIMINATORIAS. G\u00c1NALAS TODAS PARA LEVANTAR LA COPA.",
        "ELIGE EQUIPO", "ELIGE EQUIPOS", "ELIGE LADO", "JUGAR PARTIDO", "ELEGIR", "SAQUE INICIAL", "CONTRA",
        "REANUDAR", "DEJAR PARTIDO", "S\u00cd", "NO", "EMPEZAR", "\u00bfSALIR DEL JUEGO?", "CAMBIOS",
        "\u00bfDEJAR EL PARTIDO?", "\u00a1CAMPEONES!", "HAS GANADO LA COPA.", "ELIMINADO EN",
        "GOLES", "TIROS", "A PUERTA", "C\u00d3RNERS", "FALTAS",
        "F\u00daTBOL\nVERSION $VERSION$\n\nUN PEQUE\u00d1O JUEGO DE F\u00daTBOL. EQUIPOS, JUGADORES Y NOMBRES SON INVENTADOS.",
        "2, 4, 6, 8 O LAS FLECHAS MUEVEN. 5 O FUEGO PASA, LA TECLA ASTERISCO O LA TECLA DERECHA DISPARA Y ENTRA. EN LOS MEN\u00daS LA TECLA IZQUIERDA ELIGE, LA DERECHA VUELVE. EN UN PARTIDO LA TECLA IZQUIERDA PAUSA.",
        "UN PARTIDO ENTRE DOS EQUIPOS CUALESQUIERA. ELIGE LOS DOS EQUIPOS Y LUEGO TU LADO.",
        "ELIGE UN EQUIPO Y GANA CUATRO PARTIDOS ELIMINATORIOS. EL TORNEO SE GUARDA ENTRE PARTIDOS.",
        "UNA TANDA DE PENALTIS. CINCO TIROS CADA UNO Y LUEGO MUERTE S\u00daBITA.",
        "ELIGE UN JUGADOR Y LUEGO OTRO PARA CAMBIARLOS. LOS ONCE PRIMEROS SON TITULARES.",
        "ELIGE C\u00d3MO SE COLOCAN TUS JUGADORES. IZQUIERDA Y DERECHA CAMBIAN LA FORMACI\u00d3N.",
        "ELIGE C\u00d3MO JUEGA TU EQUIPO. IZQUIERDA Y DERECHA CAMBIAN LA T\u00c1CTICA.",
        "SONIDO, VIBRACI\u00d3N, NIVEL, DURACI\u00d3N E IDIOMA. OK GUARDA LOS CAMBIOS, ATR\u00c1S LOS DESCARTA.",
        "EN UN PARTIDO LA TECLA IZQUIERDA PAUSA. DESDE EL MEN\u00da DE PAUSA PUEDES CAMBIAR JUGADORES O ABANDONAR.",
        "ACERCA DE", "CONTROLES", "AMISTOSO", "TORNEO", "PENALTIS", "PLANTILLA", "FORMACI\u00d3N", "T\u00c1CTICA",
        "OPCIONES", "PAUSA", "POSESI\u00d3N",
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "HECHO", "", "PARTIDO", "CUADRO"
    };

    /**
     * Spanish lists, with list 14 again holding six round names to match the English count.
     */
    static final String[][] LISTS_ES = {
        {"", "AMISTOSO", "TORNEO", "PENALTIS"},
        {"OCTAVOS", "CUARTOS", "SEMIFINALES", "LA FINAL"},
        {"NO", "S\u00cd"},
        {"DESCANSO", "FINAL", "PR\u00d3RROGA", "PENALTIS", "DESCANSO", "SAQUE INICIAL", "HAS GANADO", "HAS PERDIDO", "EMPATE"},
        {"SAQUE DE BANDA", "SAQUE DE META", "C\u00d3RNER", "TIRO LIBRE", "PENALTI", "GOL!", "GOL EN CONTRA", "AMONESTADO", "EXPULSADO"},
        {"PO", "NOMBRE", "PU", "TE", "VE", "PA", "TI", "EN", "RE"},
        {"PO", "LI", "CT", "LD", "MI", "MC", "MD", "MP", "EI", "DC", "DL"},
        {"F\u00c1CIL", "NORMAL", "DIF\u00cdCIL"},
        {"CORTA", "NORMAL", "LARGA"},
        LISTS[9],
        {"DEFENSIVA", "EQUILIBRADA", "OFENSIVA", "PUNTAS ARRIBA", "ABIERTA", "CERRADA"},
        LISTS[11], {}, {},
        {"OCTAVOS", "CUARTOS", "SEMIFINALES", "FINAL", "CAMPE\u00d3N", "AMISTOSO"}
    };

    /** Layouts: flags, scroll step, scroll box, then boxes {colour, selected colour, align, font, x, y, w, h}. */
    static final int[][][] LAYOUTS = {
        {{0, 0, 0xFF}, {0, 1, 20, 1, 0, 0, 128, 25}, {0, 1, 20, 1, 0, 36, 128, 108}},    // 0 menu
        {{0, 0, 0xFF}, {0, 1, 20, 1, 2, 28, 124, 116}, {0, 1, 20, 1, 0, 0, 128, 25}},    // 1 page
        {{0, 1, 2}, {0, 1, 17, 1, 0, 0, 128, 25}, {0, 1, 17, 1, 0, 28, 128, 26},
            {2, 2, 17, 1, 0, 54, 128, 90}},                                               // 2 stats
        {{2, 0, 1}, {0, 1, 20, 0, 0, 5, 128, 19}, {0, 1, 20, 0, 0, 24, 128, 121}},        // 3 squad
        {{3, 1, 0}, {0, 1, 20, 1, 0, 0, 128, 145}},                                       // 4 bracket
        {{0, 0, 0xFF}, {0, 1, 20, 1, 0, 0, 128, 25}, {0, 1, 20, 1, 0, 62, 128, 82}},     // 5 prompt
    };

    /**
     * Menus: id -> "layout itemBox parent", rows (boxes split by '|'), items, soft keys.
     * An entry is text:type:param:custom; "-" is an empty entry (FF:FF:0:0).
     */
    static final Map<Integer, String[]> MENUS = new TreeMap<>();

    /**
     * Stores the four strings under id; calling it again with the same id replaces the earlier
     * menu in the TreeMap.
     */
    static void m(int id, String head, String rows, String items, String soft) {
        MENUS.put(id, new String[]{head, rows, items, soft});
    }

    /**
     * Repeats entry n times, separated by spaces, replacing any '#' with the copy's index.
     * rep("0:0:0:0", 3) gives three identical entries and a trailing space, which words() later
     * drops.
     */
    static String rep(String entry, int n) {
        StringBuilder s = new StringBuilder();
        // Entries used here contain no '#', so every copy is identical.
        for (int i = 0; i < n; i++) s.append(entry.replace("#", "" + i)).append(' ');
        return s.toString();
    }

    static {
        // Head "0 1 0" is layout 0, item box 1 and parent 0. There is one row entry, six items,
        // and two soft keys whose right slot "-" is the empty FF:FF:0:0 entry.
        m(0, "0 1 0", "1:0:0:2", "2:3:3:0 59:3:4:0 3:3:31:0 4:3:27:0 51:3:28:1 5:3:23:0", "22:8:0:0 -");
        // The '|' splits rows into boxes: box 0 gets one entry and box 1 gets two, so perBox in
        // menuFile becomes {1, 2, 0, 0}.
        m(1, "5 1 3", "54:0:0:2 | 15:0:0:24 16:0:0:25", "13:3:7:0 14:3:10:5", "22:8:0:0 10:3:3:13");
        // An empty items string gives an item count of 0, since words("") returns an empty list.
        m(2, "1 0 3", "17:1:0:0 | 54:0:0:2", "", "12:3:10:0 10:3:3:13");
        m(3, "0 1 0", "2:0:0:2", "53:3:11:0 54:3:2:0 55:3:11:0", "22:8:0:0 10:3:0:13");
        m(4, "0 1 0", "59:0:0:2", "6:4:2:7 7:4:2:8 8:4:7:0 9:4:8:0 3:4:9:11", "11:3:0:0 10:3:0:6");
        // Ids 5, 6, 9, 29 and 30 get the same minimal record, with no rows, no items and only a
        // right soft key. They exist so that every id from 0 to 31 is present, which menuFile
        // requires.
        for (int id : new int[]{5, 6, 9, 29, 30}) m(id, "0 1 0", "", "", "- 10:3:0:0");
        // Row text 0 is the empty string at TEXTS[0], so a row can carry only its last field and
        // show no text.
        m(7, "0 1 1", "69:0:0:2 0:0:0:16", "21:3:8:0 56:3:16:0 57:3:18:0 58:3:19:0 70:3:15:0", "22:8:0:0 10:3:3:13");
        m(8, "0 1 7", "0:0:0:17 | 24:0:0:18 0:0:0:19", "", "23:0:0:15 10:3:7:13");
        m(10, "0 1 2", "18:0:0:2 0:0:0:14", "0:3:7:20", "12:8:0:0 10:3:3:13");
        m(11, "0 1 3", "19:0:0:2 0:0:0:14", "0:3:12:20 0:3:12:21", "12:8:0:0 10:3:3:13");
        m(12, "0 1 11", "20:0:0:2", "0:3:7:22", "12:8:0:0 10:3:11:13");
        m(13, "1 0 0", "34:1:0:120 | 33:0:0:26", "", "11:3:0:0 -");
        m(14, "1 0 0", "35:0:0:28 0:0:0:29 | 54:0:0:2", "", "11:3:0:0 -");
        // Menu 15 uses layout 4 with 38 rows in box 0: 37 copies of an all-zero entry and one with
        // last field 43. The row count must stay under 256 because menuFile stores it in one byte.
        m(15, "4 0 7", rep("0:0:0:0", 37) + "0:0:0:43", "", "- 10:3:7:0");
        String squad = "0:0:0:45";
        StringBuilder squadItems = new StringBuilder();
        // Fifteen type-4 items with param 6 and last fields 46 to 60, one per player slot of a
        // team record.
        for (int i = 0; i < 15; i++) squadItems.append("0:4:6:").append(46 + i).append(' ');
        // Two more entries with type 255 follow, giving 17 items in all.
        squadItems.append("0:255:0:0 0:255:0:0");
        // Menus 16 and 17 share the same rows and items and differ only in parent (7 or 21) and in
        // the param of the right soft key.
        m(16, "3 1 7", squad, squadItems.toString(), "22:8:0:0 67:3:7:13");
        m(17, "3 1 21", squad, squadItems.toString(), "22:8:0:0 67:3:21:13");
        m(18, "0 1 7", "57:0:0:2 | 0:0:0:62", "0:9:11:61", "11:3:7:13 -");
        m(19, "0 1 7", "58:0:0:2 | 0:0:0:64", "0:9:10:63", "11:3:7:13 -");
        // Three boxes, so perBox is {1, 2, 12, 0}. Box 2 pairs each label (texts 36 to 40 and 61)
        // that has last field 66 with an empty entry whose last fields run from 67 to 72.
        m(20, "2 1 0", "0:0:0:65 | 0:0:0:77 0:0:0:78 | 36:0:0:66 0:0:0:67 37:0:0:66 0:0:0:68 38:0:0:66 0:0:0:69"
            + " 39:0:0:66 0:0:0:70 40:0:0:66 0:0:0:71 61:0:0:66 0:0:0:72", "", "13:3:0:13 -");
        m(21, "0 1 0", "60:0:0:2", "25:3:21:73 6:4:2:74 7:4:2:75 31:3:17:0 57:3:18:0 58:3:19:0 4:3:27:0 26:3:24:0",
            "22:8:0:0 25:3:21:73");
        m(22, "0 1 0", "60:0:0:2", "25:3:22:73 6:4:2:74 7:4:2:75 4:3:27:0 26:3:24:0", "22:8:0:0 25:3:22:73");
        m(23, "5 1 0", "5:0:0:2 | 30:0:0:0", "27:0:0:12 28:3:0:13", "22:8:0:0 10:3:0:13");
        m(24, "5 1 21", "26:0:0:2 | 32:0:0:0", "27:3:0:76 28:3:21:13", "22:8:0:0 10:3:21:13");
        m(25, "2 1 0", "55:0:0:2 | 0:0:0:77 0:0:0:78", "", "11:3:0:0 -");
        m(26, "2 1 0", "55:0:0:2 | 0:0:0:77 0:0:0:78", "", "11:3:0:0 -");
        StringBuilder help = new StringBuilder();
        // Items are texts 52 to 60 (CONTROLS through PAUSE), each of type 3 with param 28 and last
        // field 111+k. With k = 0 this gives "52:3:28:111". Their order follows the help bodies at
        // texts 42 to 50.
        for (int k = 0; k < 9; k++) help.append(52 + k).append(":3:28:").append(111 + k).append(' ');
        // Menu 28, which the help items name in their param, has 27 as its parent.
        m(27, "0 1 0", "4:0:0:2", help.toString(), "22:8:0:0 10:3:0:13");
        m(28, "1 0 27", "41:1:0:0 | 51:0:0:2", "", "- 10:3:27:13");
        StringBuilder lang = new StringBuilder();
        // Items are texts 62 to 66, the language names, with last fields 121 to 125, in the same
        // order as list 9.
        for (int k = 0; k < 5; k++) lang.append(62 + k).append(":0:0:").append(121 + k).append(' ');
        m(31, "0 1 0", "3:0:0:2", lang.toString(), "11:8:0:0 -");
    }

    /** Growable little-endian buffer with back-patching. */
    static class Buf {
        /**
         * Holds at most 16384 bytes; n is both the next write position and the final length. The
         * largest bound in menuSizes, 9756, is below this.
         */
        byte[] b = new byte[16384];
        int n;
        void u8(int v) { b[n++] = (byte) v; }
        /**
         * Writes the low byte first: 0x01020304 becomes 04 03 02 01.
         */
        void i32(int v) { for (int i = 0; i < 4; i++) u8(v >> (8 * i)); }
        /**
         * Overwrites four bytes at position at without moving n. This is how offsets are
         * back-patched once the data they point to has been placed.
         */
        void set(int at, int v) { for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i)); }
        /**
         * Writes a two-byte little-endian length, then the Latin-1 bytes, with no terminator: "OK"
         * becomes 02 00 4F 4B. Characters outside Latin-1 are written as '?' by getBytes.
         */
        void text(String s) {
            byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
            u8(t.length); u8(t.length >> 8);
            for (byte x : t) u8(x);
        }
        /** Writes "count, offset[count]" and returns the position of offset[0]. */
        int table(int count) { i32(count); int at = n; for (int i = 0; i < count; i++) i32(0); return at; }
    }

    /**
     * The file starts with a count of 4 and four (id, offset) pairs. Each table is written next,
     * and the pair's offset slot at head + 8k + 4 is patched with the table's absolute start.
     * Inside each table, every offset slot is patched in the same way just before its data is
     * written.
     */
    static byte[] menuFile(String[] texts, String[][] lists) {
        Buf o = new Buf();
        // Table ids 0, 1, 2 and 4. Id 3 is not written, and the fourth pair's slot (head + 28)
        // points to the layouts.
        int[] ids = {0, 1, 2, 4};
        o.i32(ids.length);
        int head = o.n;
        for (int id : ids) { o.i32(id); o.i32(0); }

        // Patched before calling table(), so the header offset points at the count word of the
        // text table.
        o.set(head + 4, o.n);                           // table 0: texts
        int t = o.table(texts.length);
        // Slot i is set to the position where text i is about to be written, so every offset is
        // absolute from the start of the file.
        for (int i = 0; i < texts.length; i++) { o.set(t + 4 * i, o.n); o.text(texts[i]); }

        // Two levels: the outer table holds one offset per list, and each offset points to an
        // inner table of string offsets. An empty list writes only a count of 0.
        o.set(head + 12, o.n);                          // table 1: cell lists
        t = o.table(lists.length);
        for (int i = 0; i < lists.length; i++) {
            o.set(t + 4 * i, o.n);
            int c = o.table(lists[i].length);
            for (int j = 0; j < lists[i].length; j++) { o.set(c + 4 * j, o.n); o.text(lists[i][j]); }
        }

        o.set(head + 20, o.n);                          // table 2: menus 0..31
        // Exactly 32 menu slots. Every id from 0 to 31 must be in MENUS or the build stops with
        // the missing id.
        t = o.table(32);
        for (int id = 0; id < 32; id++) {
            String[] m = MENUS.get(id);
            if (m == null) throw new IllegalStateException("menu " + id);
            o.set(t + 4 * id, o.n);
            int[] h = nums(m[0]);
            // The -1 limit keeps empty trailing boxes. A fifth box would index past perBox and
            // throw.
            String[] boxes = m[1].split("\\|", -1);
            List<String> rows = new ArrayList<>();
            int[] perBox = new int[4];
            for (int b = 0; b < boxes.length; b++) {
                for (String e : words(boxes[b])) { rows.add(e); perBox[b]++; }
            }
            List<String> items = words(m[2]);
            List<String> soft = words(m[3]);
            // A 10-byte record header: row count, item count, layout, item box, parent, a zero
            // byte, then four per-box row counts. Counts above 255 would wrap, since u8 keeps only
            // the low byte.
            o.u8(rows.size()); o.u8(items.size()); o.u8(h[0]); o.u8(h[1]); o.u8(h[2]); o.u8(0);
            for (int b = 0; b < 4; b++) o.u8(perBox[b]);
            // Each entry is 4 bytes, written in the order soft keys, rows, items. Rows are written
            // box by box, in the order the perBox counts give.
            for (String e : soft) entry(o, e);
            for (String e : rows) entry(o, e);
            for (String e : items) entry(o, e);
        }

        o.set(head + 28, o.n);                          // table 4: layouts
        t = o.table(LAYOUTS.length);
        for (int i = 0; i < LAYOUTS.length; i++) {
            int[][] l = LAYOUTS[i];
            o.set(t + 4 * i, o.n);
            // Box count, then three header bytes and a zero pad. Each box is a zero int, two
            // colour ints and six bytes, 18 bytes in all. Layout 0 therefore takes 4 + 4 + 2 × 18
            // = 44 bytes.
            o.i32(l.length - 1);
            o.u8(l[0][0]); o.u8(l[0][1]); o.u8(l[0][2]); o.u8(0);
            for (int b = 1; b < l.length; b++) {
                o.i32(0); o.i32(l[b][0]); o.i32(l[b][1]);
                for (int k = 2; k < 8; k++) o.u8(l[b][k]);
            }
        }
        // Trims the buffer to the bytes actually written.
        return Arrays.copyOf(o.b, o.n);
    }

    static void entry(Buf o, String e) {
        // "-" writes FF FF 00 00.
        if (e.equals("-")) { o.u8(0xFF); o.u8(0xFF); o.u8(0); o.u8(0); return; }
        // Each colon-separated number becomes one byte. The entries in MENUS all have four fields,
        // so every entry writes 4 bytes; a different field count is not checked and would shift
        // the record.
        for (String v : e.split(":")) o.u8(Integer.parseInt(v));
    }

    static List<String> words(String s) {
        List<String> r = new ArrayList<>();
        // Trims first and skips empty pieces, so an empty or blank string gives an empty list
        // instead of one empty word.
        for (String w : s.trim().split("\\s+")) if (!w.isEmpty()) r.add(w);
        return r;
    }

    /**
     * Parses the space-separated head "layout itemBox parent" into ints, for example "5 1 3" into
     * {5, 1, 3}.
     */
    static int[] nums(String s) { return words(s).stream().mapToInt(Integer::parseInt).toArray(); }

    // ---------------------------------------------------------------- team file

    /** At most 8 letters: menu 12 draws both names on one line. */
    static final String[] TEAMS = {"NORTHBY", "SOUTHAM", "EASTON", "WESTBURY", "HIGHTON", "LOWFORD", "REDHILL",
        "GREENBY", "BLUEPORT", "STONEY", "OAKLEY", "RIVERTON", "LAKEBY", "IRONVALE", "SILVERBY", "GOLDHAM"};
    /**
     * Twenty surnames, picked by (t*7 + p) % 20 in teamFile.
     */
    static final String[] SURNAMES = {"SMITH", "JONES", "BROWN", "WHITE", "GREEN", "BLACK", "HILL", "WOOD", "LANE",
        "MOORE", "HALL", "KING", "REED", "COLE", "WEST", "PARK", "FOX", "DALE", "ROSS", "BELL"};
    /** Natural position (list 6 index) of players 0..14: keeper, back four, midfield four, two forwards, bench. */
    static final int[] POS = {0, 1, 2, 2, 3, 4, 5, 5, 6, 8, 9, 0, 2, 5, 9};

    /**
     * Layout: a 24-byte header with byte 17 set to 16, then 16 team records of 360 bytes each. A
     * record holds the name at 0, bytes 16 to 26 as team values, a three-letter code at 27, and 15
     * player records of 22 bytes from offset 30. Since 30 + 15 × 22 = 360, the last player ends
     * exactly at the next team.
     */
    static byte[] teamFile() {
        byte[] f = new byte[24 + 16 * 360];
        // Set to 16, the number of team records written below.
        f[17] = 16;
        for (int t = 0; t < 16; t++) {
            int o = 24 + 360 * t;
            put(f, o, TEAMS[t]);
            // t % 7 stays in 0..6, the seven entries of list 11.
            f[o + 16] = (byte) (t % 7);                   // formation
            f[o + 17] = 1;                                // tactic
            f[o + 18] = (byte) (2 * t); f[o + 19] = (byte) (2 * t + 1);        // home kit
            f[o + 20] = (byte) (32 + 2 * t); f[o + 21] = (byte) (33 + 2 * t);  // away kit
            // Five values from 3 to 8. For t = 0 and k = 1, (0 + 5) % 6 = 5 gives 8.
            for (int k = 0; k < 5; k++) f[o + 22 + k] = (byte) (3 + (t * 3 + k * 5) % 6);
            // The first three letters of the name, so "NORTHBY" puts "NOR" at bytes 27 to 29.
            put(f, o + 27, TEAMS[t].substring(0, 3));
            for (int p = 0; p < 15; p++) {
                int q = o + 30 + 22 * p;
                // For t = 1 and p = 2, 'A' + 7 = 'H' and SURNAMES[9] is "MOORE", giving "H.
                // MOORE". The longest result is 8 bytes, well inside the 16-byte name field.
                put(f, q, (char) ('A' + (t * 5 + p) % 26) + ". " + SURNAMES[(t * 7 + p) % SURNAMES.length]);
                // Two nibbles: the high one runs from 4 to 7 and the low one from 3 to 6. For t =
                // 0 and p = 0 the byte is 0x43.
                f[q + 16] = (byte) ((4 + (t + p) % 4) << 4 | (3 + (t + 2 * p) % 4)); // technique, speed <= 6
                f[q + 17] = (byte) POS[p];
                // Three more nibble-pair bytes, with both halves from 4 to 9. For t = 0, p = 0 and
                // k = 0 the byte is 0x44.
                for (int k = 0; k < 3; k++)
                    f[q + 18 + k] = (byte) ((4 + (t + p + 2 * k) % 6) << 4 | (4 + (t * 2 + p + k) % 6));
            }
        }
        return f;
    }

    /**
     * Copies the Latin-1 bytes with no terminator or padding. The zero-filled array supplies the
     * trailing zeros, and a string longer than its field would spill into the next field.
     */
    static void put(byte[] f, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, f, at, b.length);
    }

    // ---------------------------------------------------------------- font: /mfb, /accents.bin, /mf.png, /mfpal.bin

    /** 5x7 glyphs, one hex byte per row, bit 4 = left column. Records 1.., in order of GLYPH_CHARS. */
    static final String GLYPH_CHARS = "0123456789.,!?:-'/%";
    /**
     * Nineteen 7-row glyphs, one per character of GLYPH_CHARS, used as records 1 to 19.
     */
    static final String[] DIGITS_PUNCT = {
        "0E11131519110E", "040C040404040E", "0E11010204081F", "1F02040201110E",
        "02060A121F0202", "1F101E0101110E", "0608101E11110E", "1F010204080808", "0E11110E11110E",
        "0E11110F01020C", "00000000000C0C", "000000000C0408",
        "04040404040004", "0E110102040004", "000C0C000C0C00", "0000001F000000", "04040800000000",
        "01010204081010", "18190204081303"};
    /**
     * Twenty-six 7-row glyphs in alphabet order, used as records 21 to 46.
     */
    static final String[] LETTERS = {
        "0E11111F111111", "1E11111E11111E", "0E11101010110E", "1E11111111111E", "1F10101E10101F",
        "1F10101E101010", "0E11101711110F", "1111111F111111", "0E04040404040E",
        "0702020202120C", "11121418141211", "1010101010101F", "111B1515111111",
        "11111915131111", "0E11111111110E", "1E11111E101010", "0E11111115120D", "1E11111E141211",
        "0F10100E01011E", "1F040404040404", "1111111111110E", "11111111110A04",
        "1111111515150A", "11110A040A1111", "1111110A040404", "1F01020408101F"};
    /** Records 47..55: ( ) + Ç Æ ß ¿ ¡ and a narrow x (the squad column ruler is measured in x). */
    static final String[] EXTRA = {"02040808080402", "08040202020408", "0004041F040400", "0E111010110E04",
        "0F14141F141417", "0E111116111116", "0400040810110E", "04000404040404", "00000014081400"}; // x: 4 px wide, so squad names start clear of the role
    /** Records 62..66: grave, acute, circumflex, tilde, diaeresis; one row, in the gap above the letter. */
    static final String[] ACCENTS = {"0C", "06", "0E", "1B", "0A"};
    /**
     * Written to byte 1 of record 20: 256 + 6 × 20 + 1 = 377.
     */
    static final int G = 4;  // line unit (glyphTable[377])

    /**
     * The mfb file is a 256-byte character-to-record map followed by 6-byte records. 658 − 256 =
     * 402 bytes leaves room for records 0 to 66. The glyph bitmaps go into px, which becomes
     * mf.png.
     */
    static void font() throws IOException {
        byte[] mfb = new byte[658];
        // Characters left unmapped keep 255.
        Arrays.fill(mfb, 0, 256, (byte) 255);
        // 16 cells of 6 columns per row and 10 pixel rows per record row. Records up to 66 use
        // rows 0 to 4, so 50 pixel rows are enough.
        boolean[][] px = new boolean[50][96];
        mfb[' '] = 0;
        // Record 0 gets a width of 3, a height of 7 and a rise of 9, but no pixels.
        rec(mfb, 0, 3, 7, 9);                                  // space: blank cell
        // Each character maps to record 1+i, so '0' uses record 1 and '%' uses record 19.
        for (int i = 0; i < GLYPH_CHARS.length(); i++) { mfb[GLYPH_CHARS.charAt(i)] = (byte) (1 + i); glyph(mfb, px, 1 + i, DIGITS_PUNCT[i], 5, 9); }
        // Record 20 gets no glyph and no map entry; only this one byte is set.
        mfb[256 + 6 * 20 + 1] = G;                             // record 20: line unit only
        for (int i = 0; i < 26; i++) {
            // Upper and lower case share records, so 'A' and 'a' both use 21 and 'Z' and 'z' both
            // use 46.
            mfb['A' + i] = mfb['a' + i] = (byte) (21 + i);
            glyph(mfb, px, 21 + i, LETTERS[i], 5, 9);
        }
        String extra = "()+\u00c7\u00c6\u00df\u00bf\u00a1x";
        // Record 55, the narrow x, is 4 pixels wide and the others are 5.
        for (int i = 0; i < EXTRA.length; i++) glyph(mfb, px, 47 + i, EXTRA[i], i == 8 ? 4 : 5, 9);
        for (int i = 0; i < 8; i++) mfb[extra.charAt(i)] = (byte) (47 + i);
        // Lowercase ç (0xE7) and æ (0xE6) reuse the records of Ç and Æ.
        mfb[0xE7] = mfb[0xC7]; mfb[0xE6] = mfb[0xC6];
        mfb['x'] = 55;
        // One-row marks, each with a rise of 10 instead of 9.
        for (int i = 0; i < 5; i++) glyph(mfb, px, 62 + i, ACCENTS[i], 5, 10);
        write("mfb", mfb);

        // Two bytes for each of the 61 codes from 192 to 252: a base ASCII letter and a mark
        // index.
        byte[] acc = new byte[122];
        for (int c = 192; c <= 252; c++) {
            // NFD splits a letter from its combining mark. 'Ü' (220) becomes "U" and U+0308, so
            // base 'U' and mark 4 (diaeresis) go to bytes 56 and 57.
            String d = Normalizer.normalize("" + (char) c, Normalizer.Form.NFD);
            // Codes whose decomposition does not start with ASCII use 'O' for Ø and ø and 'A' for
            // the rest, for example Æ, ß and ×.
            char base = d.charAt(0) < 128 ? d.charAt(0) : "\u00d8\u00f8".indexOf(c) >= 0 ? 'O' : 'A';
            // A code with no decomposition, or a mark outside these five (for example the cedilla
            // of Ç), gets 0, the same value as grave.
            int mark = d.length() < 2 ? 0 : Math.max(0, "\u0300\u0301\u0302\u0303\u0308".indexOf(d.charAt(1)));
            acc[2 * (c - 192)] = (byte) base;
            acc[2 * (c - 192) + 1] = (byte) mark;
        }
        write("accents.bin", acc);

        // Palette blocks copied over the PNG's PLTE data (offset 41): 6 bytes + that chunk's CRC.
        byte[][] pals = {{-1, -1, -1, 0, 0, 0}, {0, 0, 0, -1, -1, 0}, {0, 0, 0, -1, -1, -1}}; // black, yellow, white ink
        // Header of two little-endian ints: 41 and 10. 41 is where PLTE data starts in mf.png (8
        // signature bytes + 25 IHDR bytes + 8 PLTE length and type bytes). 10 is the size of each
        // block, 6 palette bytes plus a 4-byte CRC.
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        pal.write(new byte[]{41, 0, 0, 0, 10, 0, 0, 0});
        // The CRC covers "PLTE" plus the new colours, so a block copied over the chunk leaves the
        // PNG with a matching checksum.
        for (byte[] p : pals) { pal.write(p); pal.write(be(crc("PLTE", p))); }
        write("mfpal.bin", pal.toByteArray());

        // Each row is a zero filter byte plus 96 / 8 = 12 bytes, most significant bit first. Pixel
        // x = 9 sets mask 0x40 in byte 2 of its row.
        int w = 96, h = 50;
        byte[] raw = new byte[h * 13];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) if (px[y][x]) raw[y * 13 + 1 + x / 8] |= (byte) (0x80 >> (x % 8));
        // Indexed colour at 1 bit per pixel, using the first palette. The tRNS entry makes index 0
        // fully transparent, and the file is padded to exactly 818 bytes.
        byte[] png = png(w, h, 1, 3, pals[0], new byte[]{0}, raw, 818);
        write("mf.png", png);
    }

    /**
     * Record r starts at byte 256 + 6r and holds width, height, cell x = 6 × (r % 16), cell y = 10
     * × (r / 16), a zero byte and the rise. Record 21 is at byte 382, with cell (30, 10).
     */
    static void rec(byte[] mfb, int r, int w, int h, int rise) {
        int o = 256 + 6 * r;
        mfb[o] = (byte) w; mfb[o + 1] = (byte) h; mfb[o + 2] = (byte) (6 * (r % 16)); mfb[o + 3] = (byte) (10 * (r / 16));
        mfb[o + 5] = (byte) rise;
    }

    /**
     * The height is the number of hex pairs. Bit 16 >> x is column x, so bit 4 is the left edge,
     * and only 5 columns are drawn whatever w is. Row 0 of record 21 lands in px[10][30..34].
     */
    static void glyph(byte[] mfb, boolean[][] px, int r, String hex, int w, int rise) {
        int rows = hex.length() / 2;
        rec(mfb, r, w, rows, rise);
        for (int y = 0; y < rows; y++) {
            int bits = Integer.parseInt(hex.substring(2 * y, 2 * y + 2), 16);
            for (int x = 0; x < 5; x++) if ((bits & (16 >> x)) != 0) px[10 * (r / 16) + y][6 * (r % 16) + x] = true;
        }
    }

    // ---------------------------------------------------------------- images

    static void images() throws IOException {
        // Solid opaque images in ARGB, converted to RGBA by rgba().
        write("bg.png", rgba(128, 120, (x, y) -> 0xFFDCE6EE));
        write("divider.png", rgba(104, 1, (x, y) -> 0xFF747474));
        write("mea.png", rgba(16, 16, (x, y) -> 0xFF2E6FB0));
        // Green 44 × 96 field with a white one-pixel border and a white line across row 47.
        write("sp", rgba(44, 96, (x, y) -> x == 0 || x == 43 || y == 0 || y == 95 || y == 47 ? 0xFFFFFFFF : 0xFF3C8C3C));
        // Left half blue and right half red, split at x = 16.
        write("user.png", rgba(32, 24, (x, y) -> x < 16 ? 0xFF2050C0 : 0xFFC03020));
        write("user.bin", new byte[]{16, 24, 0, 0, 8, 24, 16, 24, 16, 0, 8, 24});
        // Arrows: left, right (4x7), up, down (7x4) as filled triangles.
        write("arrows.png", rgba(22, 7, (x, y) -> {
            // Four bands: for x 0 to 3 the triangle widens rightward (left arrow); for 4 to 7 it
            // narrows toward x = 7 (right arrow); for 8 to 14 it widens downward from (11, 0) (up
            // arrow); and for 15 to 21 it narrows to (18, 3) (down arrow).
            boolean on = x < 4 ? Math.abs(y - 3) <= x : x < 8 ? Math.abs(y - 3) <= 7 - x
                : x < 15 ? y < 4 && Math.abs(x - 11) <= y : y < 4 && Math.abs(x - 18) <= 3 - y;
            // Pixels that are off get alpha 0, so they are fully transparent.
            return on ? 0xFF000000 : 0;
        }));
        // Four groups of four bytes, each giving an arrow's width, height and x, y in arrows.png,
        // matching the bands above: 4×7 at 0, 4×7 at 4, 7×4 at 8 and 7×4 at 15.
        write("arrows.bin", new byte[]{4, 7, 0, 0, 4, 7, 4, 0, 7, 4, 8, 0, 7, 4, 15, 0});
    }

    /**
     * Returns a pixel colour as ARGB.
     */
    interface Px { int at(int x, int y); }

    static byte[] rgba(int w, int h, Px f) throws IOException {
        byte[] raw = new byte[h * (1 + 4 * w)];
        // Each row starts with filter byte 0, followed by 4 bytes per pixel.
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int c = f.at(x, y);
                // ARGB is reordered to R, G, B, A, so 0xFF2E6FB0 becomes 2E 6F B0 FF.
                raw[i++] = (byte) (c >> 16); raw[i++] = (byte) (c >> 8); raw[i++] = (byte) c; raw[i++] = (byte) (c >>> 24);
            }
        }
        // 8-bit truecolour with alpha, no palette and no padding.
        return png(w, h, 8, 6, null, null, raw, 0);
    }

    /** PNG with optional PLTE/tRNS; padded with a tEXt chunk to exactly 'size' bytes when size > 0. */
    static byte[] png(int w, int h, int depth, int type, byte[] plte, byte[] trns, byte[] raw, int size) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The standard 8-byte PNG signature.
        o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        // IHDR: big-endian width and height, then depth, colour type and three zero bytes for
        // compression, filter and interlace.
        ih.write(be(w)); ih.write(be(h)); ih.write(new byte[]{(byte) depth, (byte) type, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        if (plte != null) chunk(o, "PLTE", plte);
        if (trns != null) chunk(o, "tRNS", trns);
        // Compresses all rows in one deflate call at level 9, into a buffer 64 bytes larger than
        // the input.
        Deflater d = new Deflater(9);
        d.setInput(raw); d.finish();
        byte[] z = new byte[raw.length + 64];
        int zn = d.deflate(z);
        chunk(o, "IDAT", Arrays.copyOf(z, zn));
        if (size > 0) {
            // The tEXt chunk and IEND each add 12 bytes of length, type and CRC. If 700 bytes are
            // written so far, the pad is 818 − 700 − 24 = 94 and the file ends at 818. Below 8
            // there is no room for the keyword.
            int pad = size - o.size() - 12 - 12;
            if (pad < 8) throw new IllegalStateException("PNG too big: " + o.size());
            byte[] t = new byte[pad];
            Arrays.fill(t, (byte) ' ');
            // A "Comment" keyword, its NUL separator, then spaces as the text.
            System.arraycopy("Comment\0".getBytes(StandardCharsets.ISO_8859_1), 0, t, 0, 8);
            chunk(o, "tEXt", t);
        }
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /**
     * Length, type, data, then the CRC of type and data, all big-endian.
     */
    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        o.write(be(data.length));
        o.write(type.getBytes(StandardCharsets.ISO_8859_1));
        o.write(data);
        o.write(be(crc(type, data)));
    }

    /**
     * CRC32 uses the same CRC-32 as PNG chunks; the cast keeps its low 32 bits for be().
     */
    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.ISO_8859_1));
        c.update(data);
        return (int) c.getValue();
    }

    /**
     * Most significant byte first, so 818 becomes 00 00 03 32.
     */
    static byte[] be(int v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
}
