/*
 * Reads a scenario file made of tagged sections into a MapStore tree, lets callers query and edit
 * it, and writes it back. load parses the bytes with mapParser, then init builds the shared
 * string, location and switch name tables that the trigger field lookups read through
 * StaticLookupList holders. parseTriggers and showTriggers turn the TRIG section into a
 * PLAYERS:/CONDITIONS:/ACTIONS: text form and back, using the name and template tables in
 * MapLookupList. store runs prestore first, which rebuilds the STR section from the string table.
 * Most public operations throw MapProtectedException unless init found protectionVersion 0, so a
 * successful load must come first.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

//--------------------------------------------------------------------------
public class MapUnderstanding extends Understanding {

    /**
     * Thrown by the guarded methods when isProtected() is true. It extends MapException, which is
     * a RuntimeException, so callers need no throws clause and the message is always MapProtected.
     */
    static public class MapProtectedException extends MapUnderstanding.MapException {
        public MapProtectedException() { super("MapProtected"); }
    }
    /**
     * Unchecked error for map-level failures, such as copySection not finding a section; the text
     * passed in becomes the exception message.
     */
    static public class MapException extends RuntimeException {
        public MapException(String txt) { super(txt); }
    }
    /**
     * Plain width and height pair returned by getDimensions; toString joins them with an x, so
     * x=64 and y=128 print as 64x128.
     */
    static public class Dimension {
        public int x, y;
        public Dimension(int x, int y) {
            this.x = x;
            this.y = y;
        }
        public String toString() { return x + "x" + y; }
    }
    /**
     * Protection code cached by init from getProtectionVersion, which isProtected compares with 0.
     * Starting at -1 makes every guarded method throw until a parse has succeeded and init has
     * run.
     */
    private int protectionVersion = -1;

    // hold all location names for inter-reference
    private StaticLookupList.List locationList = new StaticLookupList.List();

    // hold names of all the switches
    private StaticLookupList.List switchList = new StaticLookupList.List();

    // hold all the strings from string section
    private StaticLookupList.List stringList = new StaticLookupList.List();


    // GUPS section
    private Parser gups = new SectionParser("GUPS", "GUPS", new RecordParser
        ("data", new Parser[] {
                new IntParser("Version"),
                new IntParser("ProtectionLevel"),
                new WordParser("AuthorStr"),
                new WordParser("E-mailStr")
        })
    );


    // SCMToolkit format
    private Parser stps = new SectionParser("SCMToolkit", "PROT", new RecordParser
        ("data", new Parser[] {
                new WordParser("password-len"),
                new WordParser("protect-len"),
                new WordParser("text-len"),
                new STProtectedStringParser("password", "password-len"),
                new STProtectedStringParser("protect", "protect-len"),
                new StringParser("text", "text-len")
        })
    );

    /**
     * Same field layout as the UPGx record inside mapParser: 61 default bytes, one pad byte, then
     * six 61-entry word lists for base and extra ore, gas and time, with each entry named through
     * UPGRADE_LIST.
     */
    private Parser upgradeParser =
        new RecordParser("upgrades", new Parser[] {
          new LookupListParser("default", new ByteParser("default"), 61,
                new TableLookupList(MapLookupList.UPGRADE_LIST)),

          new ByteParser("pad"),

          new LookupListParser("ore base", new WordParser("ore"), 61,
            new TableLookupList(MapLookupList.UPGRADE_LIST)),
          new LookupListParser("ore extra", new WordParser("ore"), 61,
            new TableLookupList(MapLookupList.UPGRADE_LIST)),

          new LookupListParser("gas base", new WordParser("gas"), 61,
            new TableLookupList(MapLookupList.UPGRADE_LIST)),
          new LookupListParser("gas extra", new WordParser("gas"), 61,
            new TableLookupList(MapLookupList.UPGRADE_LIST)),

          new LookupListParser("time base", new WordParser("time"), 61,
            new TableLookupList(MapLookupList.UPGRADE_LIST)),
          new LookupListParser("time extra", new WordParser("time"), 61,
            new TableLookupList(MapLookupList.UPGRADE_LIST))
          });


    /**
     * Set while triggerParser is being initialised, to the switch over the 32-byte action records.
     * parseTriggers calls create() on it with no values to pad a trigger out to 64 actions, and
     * passes it to createFromString to build actions from text.
     */
    private Parser actionParser;
    /**
     * Set while triggerParser is being initialised, to the switch over the 20-byte condition
     * records; parseTriggers uses it to pad a trigger to 16 conditions and to build conditions
     * from text.
     */
    private Parser conditionParser;
    /**
     * Set inside mapParser's initialiser to the STR record parser: a count word, 1024 pointer
     * words and the rest as raw data. prestore calls create on it with a rebuilt table to replace
     * the Strings payload.
     */
    private Parser stringParser;
    /**
     * Layout of the TRIG payload: a list of triggers, each holding 16 condition slots, 64 action
     * slots, 4 pad bytes and 28 group bytes; with the declared record sizes one trigger spans
     * 16*20 + 64*32 + 4 + 28 = 2400 bytes. Location, switch and text fields use the shared
     * holders, which must be declared above because Java runs field initialisers in textual order.
     * Each MultiValueParser is given the numbers listed for its record, while the last record of
     * each switch reads the number with a plain ByteParser. Text and Wave fields use
     * StringLookupList, so unknown text gets added to the string table.
     */
    private Parser triggerParser =
    new IndexListParser("triggers",
        new RecordParser("trigger", new Parser[] {
            new IndexListParser(
                "conditions",
                conditionParser = new SwitchParser("condition", new Parser[] {
                    new RecordParser("no condition", new Parser[] {
                             new ElementParser("No Condition",
                            new byte[] {
                                    0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0
                            })
                    }, 20),
                    new RecordParser("resource", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new WordParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new WordParser("unk2"),
                            new IntParser("amount"),
                            new WordParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new MultiValueParser("Condition", new int[] {4, 10, 20},
                                new TableLookupList(MapLookupList.CONDITION_LIST)),
                            new ByteParser("resource-type", new TableLookupList(MapLookupList.RESOURCE_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)),
                            new WordParser("unk1") 
                    }, 20),

                    new RecordParser("switch", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new WordParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new WordParser("unk2"),
                            new IntParser("amount"),
                            new WordParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new MultiValueParser("Condition", new int[] {11},
                                new TableLookupList(MapLookupList.CONDITION_LIST)),
                            new ByteParser("switch", new StaticLookupList(switchList)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)),
                            new WordParser("unk1"), 
                           
                    }, 20),

                    new RecordParser("condition", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new WordParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new WordParser("unk2"),
                            new IntParser("amount"),
                            new WordParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Condition", new TableLookupList(MapLookupList.CONDITION_LIST)),
                            new ByteParser("Score", new TableLookupList(MapLookupList.SCORE_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new WordParser("unk1") 
                    }, 20)
                  }), 16
            ),

            new IndexListParser("actions",
                actionParser = new SwitchParser("action", new Parser[] {

                    new RecordParser("no action", new Parser[] {
                            new ElementParser("No Action",
                                    new byte[] {
                                    0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0,
                                    0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0
                            }),
                    }, 32),


                    new RecordParser("Set Amount", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("None4"),
                            new MultiValueParser("Action", new int[] {49, 50, 51, 52, 53},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Number", new UnitLookupList()),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)),
                            new ByteParser("None5"), 
                            new WordParser("unk2")
                    }, 32),

                    new RecordParser("Order", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Location2", new StaticLookupList(locationList)),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("None4"),
                            new MultiValueParser("Action", new int[] {46},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Order", new TableLookupList(MapLookupList.ORDER_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)),
                            new ByteParser("None5"), 
                            new WordParser("unk2")
                    }, 32),

                    new RecordParser("Move", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Location2", new StaticLookupList(locationList)),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("None4"),
                            new MultiValueParser("Action", new int[] {38, 39},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Number", new UnitLookupList()),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None5"), 
                            new WordParser("unk2")
                    }, 32),

                    new RecordParser("Alliance", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Location2", new StaticLookupList(locationList)),
                            new ByteParser("Status", new TableLookupList(MapLookupList.ALLIANCE_LIST)),
                            new ByteParser("None4"), 
                            new MultiValueParser("Action", new int[] {57},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Number", new UnitLookupList()),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None5"), 
                            new WordParser("unk2")
                    }, 32),

                    new RecordParser("Transfer", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Player2", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("None4"), 
                            new MultiValueParser("Action", new int[] {48},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Number", new UnitLookupList()),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None5"), 
                            new WordParser("unk2")
                    }, 32),

                    new RecordParser("Set Deaths", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("None5"),  
                            new MultiValueParser("Action", new int[] {45},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None6"),
                            new WordParser("None7")
                    }, 32),

                    new RecordParser("Run AI", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("None1"),
                            new IntParser("None2"),
                            new IntParser("None3"),
                            new IntParser("None4"),
                            new IDParser("AI"),
                            new ByteParser("None5"),
                            new ByteParser("None6"),
                            new MultiValueParser("Action", new int[] {15, 16},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("None7"),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None8"),
                            new WordParser("None9")
                    }, 32),

                    new RecordParser("transmission", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("unk8"),
                            new MultiValueParser("Action", new int[] {7},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None"),
                            new WordParser("unk7")
                    }, 32),

                    new RecordParser("score", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Score", new TableLookupList(MapLookupList.SCORE_LIST)),
                            new ByteParser("unk8"), 
                            new MultiValueParser("Action", new int[] {21,37},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("None"),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None5"),
                            new WordParser("unk7")
                    }, 32),

                    new RecordParser("set score", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Score", new TableLookupList(MapLookupList.SCORE_LIST)),
                            new ByteParser("unk8"), 
                            new MultiValueParser("Action", new int[] {27},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)),
                            new ByteParser("None"),  
                            new WordParser("unk7")
                    }, 32),


                    new RecordParser("resource", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Resource-Type", new TableLookupList(MapLookupList.RESOURCE_LIST)),
                            new ByteParser("unk8"),
                            new MultiValueParser("Action", new int[] {19, 26, 35},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None"),
                            new WordParser("unk7")
                    }, 32),

                    new RecordParser("Countdown", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("Time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Location2", new StaticLookupList(locationList)),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("None4"),
                            new MultiValueParser("Action", new int[] {14},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None"),
                            new WordParser("unk2")
                    }, 32),


                    new RecordParser("doodad", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("unk8"),
                            new MultiValueParser("Action", new int[] {32, 42, 43},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("unk9"),
                            new WordParser("unk7")
                    }, 32),


                    new RecordParser("Create w/ Properties", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Property"),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("unk8"), 
                            new MultiValueParser("Action", new int[] {11},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Number", new UnitLookupList()),
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None5"),  
                            new WordParser("unk7")
                    }, 32),

                    new RecordParser("switch", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Switch", new StaticLookupList(switchList)),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("unk8"), 
                            new MultiValueParser("Action", new int[] {13},
                                new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Set", new TableLookupList(MapLookupList.SCORE_COMMAND_LIST)), 
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("None5"), 
                            new WordParser("unk7")
                    }, 32),

                    new RecordParser("action", new Parser[] {
                            new IntParser("Location", new StaticLookupList(locationList)),
                            new IntParser("Text", new StringLookupList(stringList)),
                            new IntParser("Wave", new StringLookupList(stringList)),
                            new IntParser("time"),
                            new IntParser("Player", new TableLookupList(MapLookupList.GROUP_LIST)),
                            new IntParser("Amount"),
                            new ByteParser("Unit-type", new TableLookupList(MapLookupList.UNIT_LIST)),
                            new ByteParser("unk8"), 
                            new ByteParser("Action", new TableLookupList(MapLookupList.ACTION_LIST)),
                            new ByteParser("Number", new UnitLookupList()), 
                            new ByteParser("Enabled", new TableLookupList(MapLookupList.ENABLE_LIST)), 
                            new ByteParser("unk1"),  
                            new WordParser("unk7")
                    },32)
                  }), 64
            ),

            new ElementParser("pad", 4),
            new IndexListParser("groups",
                new ByteParser("group"), 28
            ),
        })
    );


    // layout of the whole scenario file: a list of tagged sections
    private Parser mapParser = new ListParser("map",
        new SwitchParser("section", new Parser[] {
            new SectionParser("TYPE", "TYPE", new IDParser("code")),
            new SectionParser("VER", "VER ", new WordParser("code")),
            new SectionParser("IVER", "IVER", new WordParser("code")),
            new SectionParser("IVE2", "IVE2", new WordParser("code")),
            new SectionParser("VCOD", "VCOD", new ElementParser("data", "len")),
            new SectionParser("EDIT", "EDIT", new ElementParser("data", "len")),
            new SectionParser("Scenario", "SPRP", new RecordParser("strs", new Parser[] {
                    new WordParser("name"),
                    new WordParser("description")
            })),
            new SectionParser("Color", "COLR",
                new IndexListParser("Player Color", new ByteParser("color"), 8)),
            new SectionParser("StarEdit Owner", "IOWN",
                new IndexListParser("Player Type",
                    new ByteParser("type", new TableLookupList(new String[] {
                        "None", "Unknown", "Unknown", "Rescue", "Unknown", "Computer", "Human", "Neutral"
                    })), 12)),
            new SectionParser("Slot Control", "OWNR",
                new IndexListParser("Player Type",
                    new ByteParser("type", new TableLookupList(new String[] {
                        "None", "Unknown", "Unknown", "Rescue", "Unknown", "Computer", "Human", "Neutral"
                    })), 12)),
            new SectionParser("Race", "SIDE",
                new IndexListParser("Player Race",
                    new ByteParser("race", new TableLookupList(new String[] {
                        "Zerg", "Terran", "Protoss", "Independent", "Neutral", "User Select"
                    })), 12)),
            new SectionParser("Tileset", "ERA ",
                new WordParser("tileset", new TableLookupList(MapLookupList.TILESET_LIST))),
            new SectionParser("Dimensions", "DIM ", new RecordParser("dims", new Parser[] {
                    new WordParser("width"),
                    new WordParser("height")
            })),
            new SectionParser("Forces", "FORC", new RecordParser("data", new Parser[] {
                    new IndexListParser("Player Force", new ByteParser("force"), 8),
                    new IndexListParser("Force Name", new WordParser("str"), 4),
                    new IndexListParser("Force Flags", new ByteParser("flags"), 4)
            })),
            new SectionParser("Switches", "SWNM",
                new IndexListParser("Switch Name", new IntParser("str"), 256)),
            new SectionParser("WAVs", "WAV ",
                new IndexListParser("Wave Name", new WordParser("str"), 1024)),
            new SectionParser("MTXM", "MTXM", new ElementParser("data", "len")),
            new SectionParser("ISOM", "ISOM", new ElementParser("data", "len")),
            new SectionParser("TILE", "TILE", new ElementParser("data", "len")),
            new SectionParser("Player Unit Restrictions", "PUNI", new ElementParser("data", "len")),
            new SectionParser("Player Upgrade Restrictions", "UPGR", new RecordParser("upgrades", new Parser[] {
                    new IndexListParser("player max limit",
                        new LookupListParser("limits", new ByteParser("max"), 46,
                            new TableLookupList(MapLookupList.UPGRADE_LIST)), 12),
                    new IndexListParser("player starting",
                        new LookupListParser("start", new ByteParser("min"), 46,
                            new TableLookupList(MapLookupList.UPGRADE_LIST)), 12),
                    new LookupListParser("default max limit", new ByteParser("max"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("default starting", new ByteParser("min"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new IndexListParser("player use default",
                        new LookupListParser("player", new ByteParser("default"), 46,
                            new TableLookupList(MapLookupList.UPGRADE_LIST)), 12)
            })),
            new SectionParser("Player Technology Restrictions", "PTEC", new RecordParser("tech", new Parser[] {
                    new IndexListParser("player max limit",
                        new LookupListParser("limits", new ByteParser("max"), 24,
                            new TableLookupList(MapLookupList.TECHNOLOGY_LIST)), 12),
                    new IndexListParser("player starting",
                        new LookupListParser("start", new ByteParser("min"), 24,
                            new TableLookupList(MapLookupList.TECHNOLOGY_LIST)), 12),
                    new LookupListParser("default max limit", new ByteParser("max"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("default starting", new ByteParser("min"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new IndexListParser("use default",
                        new LookupListParser("player", new ByteParser("default"), 24,
                            new TableLookupList(MapLookupList.TECHNOLOGY_LIST)), 12)
            })),
            new SectionParser("Unit Settings", "UNIS", new ElementParser("data", "len")),
            new SectionParser("Upgrade Settings", "UPGS", new RecordParser("upgrades", new Parser[] {
                    new LookupListParser("default", new ByteParser("default"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("ore base", new WordParser("ore"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("ore extra", new WordParser("ore"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("gas base", new WordParser("gas"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("gas extra", new WordParser("gas"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("time base", new WordParser("time"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("time extra", new WordParser("time"), 46,
                        new TableLookupList(MapLookupList.UPGRADE_LIST))
            })),
            new SectionParser("Technology Settings", "TECS", new RecordParser("upgrades", new Parser[] {
                    new LookupListParser("default", new ByteParser("default"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("ore cost", new WordParser("ore"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("gas cost", new WordParser("gas"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("time cost", new WordParser("time"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("energy cost", new WordParser("energy"), 24,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST))
            })),
            new SectionParser("Units", "UNIT", new ElementParser("data", "len")),
            new SectionParser("Doodads", "DD2 ", new ElementParser("data", "len")),
            new SectionParser("Thingy", "THG2", new ElementParser("data", "len")),
            new SectionParser("Fog Of War", "MASK", new ElementParser("data", "len")),
            new SectionParser("Triggers", "TRIG", triggerParser),
            new SectionParser("UPRP", "UPRP", new ElementParser("data", "len")),
            new SectionParser("UPUS", "UPUS", new ElementParser("data", "len")),
            new SectionParser("Briefing", "MBRF", new ElementParser("data", "len")),
            new SectionParser("Player Upgrade Restrictions Extended", "PUPx", new RecordParser("upgrades", new Parser[] {
                    new IndexListParser("player max limit",
                        new LookupListParser("limits", new ByteParser("max"), 61,
                            new TableLookupList(MapLookupList.UPGRADE_LIST)), 12),
                    new IndexListParser("player starting",
                        new LookupListParser("start", new ByteParser("min"), 61,
                            new TableLookupList(MapLookupList.UPGRADE_LIST)), 12),
                    new LookupListParser("default max limit", new ByteParser("max"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("default starting", new ByteParser("min"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new IndexListParser("player use default",
                        new LookupListParser("player", new ByteParser("default"), 61,
                            new TableLookupList(MapLookupList.UPGRADE_LIST)), 12)
            })),
            new SectionParser("Player Technology Restrictions Extended", "PTEx", new RecordParser("tech", new Parser[] {
                    new IndexListParser("player max limit",
                        new LookupListParser("limits", new ByteParser("max"), 44,
                            new TableLookupList(MapLookupList.TECHNOLOGY_LIST)), 12),
                    new IndexListParser("player starting",
                        new LookupListParser("start", new ByteParser("min"), 44,
                            new TableLookupList(MapLookupList.TECHNOLOGY_LIST)), 12),
                    new LookupListParser("default max limit", new ByteParser("max"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("default starting", new ByteParser("min"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new IndexListParser("use default",
                        new LookupListParser("player", new ByteParser("default"), 44,
                            new TableLookupList(MapLookupList.TECHNOLOGY_LIST)), 12)
            })),
            new SectionParser("Unit Settings Extended", "UNIx", new ElementParser("data", "len")),
            new SectionParser("Upgrade Settings Extended", "UPGx", new RecordParser("upgrades", new Parser[] {
                    new LookupListParser("default", new ByteParser("default"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new ByteParser("pad"),
                    new LookupListParser("ore base", new WordParser("ore"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("ore extra", new WordParser("ore"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("gas base", new WordParser("gas"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("gas extra", new WordParser("gas"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("time base", new WordParser("time"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST)),
                    new LookupListParser("time extra", new WordParser("time"), 61,
                        new TableLookupList(MapLookupList.UPGRADE_LIST))
            })),
            new SectionParser("Technology Settings Extended", "TECx", new RecordParser("upgrades", new Parser[] {
                    new LookupListParser("default", new ByteParser("default"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("ore cost", new WordParser("ore"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("gas cost", new WordParser("gas"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("time cost", new WordParser("time"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST)),
                    new LookupListParser("energy cost", new WordParser("energy"), 44,
                        new TableLookupList(MapLookupList.TECHNOLOGY_LIST))
            })),
            new SectionParser("Locations", "MRGN",
                new IndexListParser("locations", new RecordParser("location", new Parser[] {
                        new IntParser("Start X"),
                        new IntParser("Start Y"),
                        new IntParser("End X"),
                        new IntParser("End Y"),
                        new WordParser("str"),
                        new WordParser("Flags")
                }), 255)),
            new SectionParser("Strings", "STR ",
                stringParser = new RecordParser("strsec", new Parser[] {
                        new WordParser("strcnt"),
                        new IndexListParser("strptr", new WordParser("strptr"), 1024),
                        new RestParser("data")
                })),
            gups,
            stps,
            new SectionParser("Unknown", new ElementParser("data", "len"))
        })
    );

    /**
     * Root of the parsed tree, named root; it is null before load and after a failed parse, which
     * isLoaded reports. Paths such as map.triggers.triggers or map.strings.strsec address sections
     * by the first name given in mapParser, not by the four-character tag.
     */
    private MapStore map;


    /**
     * Lookup over a static array shared by all instances, with 1-based indexes: 0 gives None, i
     * from 1 to the length gives strs[i-1], and anything else gives Unknown (i). While the array
     * is null every index gives Not Initialized (i).
     */
    static public class LocationLookupList extends LookupList {

        static String[] strs = null;

        public String lookup(int i) {
            if (strs == null)
                return "Not Initialized (" + i + ")";
            if (i > 0 && i <= strs.length)
                return strs[i-1];
            if (i == 0)
                return "None";
            return "Unknown (" + i + ")";
        }

        /**
         * Names cannot be turned back into numbers here; every key gives -1.
         */
        public int getValue(String key) { return -1; }

    } //class LocationLookupList


    /**
     * Same 1-based scheme as LocationLookupList over its own static array: with strs {A, B},
     * lookup(2) gives B, lookup(0) gives None and lookup(3) gives Unknown (3).
     */
    static public class SwitchLookupList extends LookupList {
        static String[] strs = null;

        public String lookup(int i) {
            if (strs == null)
                return "Not Initialized (" + i + ")";
            if (i > 0 && i <= strs.length)
                return strs[i-1];
            if (i == 0)
                return "None";
            return "Unknown (" + i + ")";
        }

        public int getValue(String key) { return -1; }

    } //class SwitchLookupList


    /**
     * Lookup over a shared List holder, indexed from 0, so index 0 is whatever init put in slot 0
     * (None for strings and locations). Keeping the holder rather than its array lets init,
     * addString and parseTriggers swap in a new array that every lookup built earlier sees.
     */
    static public class StaticLookupList extends LookupList {

        /**
         * Mutable box for the current table. Replacing strs as a whole, not copying into it, is
         * how init, addString, repairLocationStrings and parseTriggers publish a new table to
         * every StaticLookupList that wraps this box.
         */
        static public class List {
            public String[] strs = null;
        }

        private List list;

        public StaticLookupList(List l) {
            list = l;
        }

        /**
         * A null table gives Not Initialized (i), so values can be shown before init; indexes
         * outside the table, including negatives, give Unknown (i) instead of throwing.
         */
        public String lookup(int i) {
            if (list.strs == null)
                return "Not Initialized (" + i + ")";
            if (i >= 0 && i < list.strs.length)
                return list.strs[i];
            return "Unknown (" + i + ")";
        }

        /**
         * Resolves a name by an exact, case-sensitive match and returns the first matching index,
         * skipping null slots. If nothing matches, the key is read as a number, so "7" gives 7
         * even when no entry is named 7; any other key gives -1. A null key prints a message and
         * also gives -1.
         */
        public int getValue(String key) {
            if (Reader.debug >= 20)
                    System.out.println("Value for " + key);
            if (key != null) {
                for (int i = 0; i < list.strs.length; i++)
                    if (list.strs[i] != null && list.strs[i].equals(key))
                        return i;
                try {
                    return Integer.parseInt(key);
                }
                catch (NumberFormatException e) {
                    return -1;
                }
            }
            else System.out.println("StaticLookup.getValue: String null");
            return -1;
        }

    } //class StaticLookupList


    /**
     * Non-static so that getValue can call this map's addString. A key that is neither an existing
     * string nor a number is added to the table: with strs {None, Hi, null}, getValue("Bye")
     * stores Bye at index 2 and returns 2, while getValue("Hi") returns 1 and adds nothing.
     */
    public class StringLookupList extends StaticLookupList {

        public StringLookupList(List l) {
            super(l);
        }

        public int getValue(String key) {
            if (key != null) {
                // -1 from the parent means the key is neither a known string nor a number; only
                // then is a slot allocated, and addString throws MapProtectedException on a
                // protected map.
                int i = super.getValue(key);
                if (i == -1)
                    return addString(key);
                else
                    return i;
            }
            else return super.getValue(key);
        }

    } //class StringLookupList


    /**
     * Number field in which 0 is shown as all. getValue maps all back to 0, digits to their value
     * and anything else to -1, so lookup(0) gives all, lookup(3) gives 3 and getValue("3") gives
     * 3.
     */
    static public class UnitLookupList extends LookupList {

	public String lookup(int i) {
	    if (i == 0)
		return "all";
	    else
		return Integer.toString(i);
	}

	public int getValue(String key) {
	    if (key.equals("all"))
		return 0;
	    try {
		return Integer.parseInt(key);
	    }
	    catch (NumberFormatException e) {
		return -1;
	    }
	}
    } //class UnitLookupList


    /**
     * Author name and address given through setName and setEMail. fullProtect adds both to the
     * string table with addString, so they have to be set before it runs to be written by store.
     */
    private String username;
    private String useremail;


    /**
     * Sets the name of the author. This only takes effect if the map is not protected.
     */
    public void setName(String name) {
        username = name;
    } //setName


    /**
     * Sets the e-mail of the author. This only takes effect if the map is not protected.
     */
    public void setEMail(String email) {
        useremail = email;
    } //setEMail


    /**
     * Reads the current string table by index. After init index 0 holds None and a freed or empty
     * slot holds null; any index outside the table also gives null, which callers such as
     * getMapName pass on.
     */
    public String getString(int idx) {
        if (idx >= 0 && idx < stringList.strs.length)
            return stringList.strs[idx];
        return null;
    } //getString


    /**
     * Literal, non-regex replacement of every occurrence, scanning left to right and resuming
     * after each match so inserted text is never rescanned: replace("a'b", "'", "''") gives a''b.
     */
    private String replace(String str, String pattern, String replace) {
        StringBuffer buffer = new StringBuffer();
        int pos = 0, next;
        while ((next=str.indexOf(pattern, pos)) != -1) {
                buffer.append(str.substring(pos, next));
                buffer.append(replace);
                pos = next + pattern.length();
        }
        buffer.append(str.substring(pos));
        return buffer.toString();
    }

    /**
     * Replace every occurrance of "variable" w/ the actual variable values.
     * a variable is enclosed by '%', and "%%" gives a single '%'
     */
    public String fillString(String data, Understanding.MapStore map, boolean paren) {
        // The tokenizer returns each % as its own token. state 0 copies text, state 1 means an
        // opening % was just read, and state 2 means a variable name was read and its closing % is
        // expected. A % met in state 1 is the %% escape and writes a single %.
        StringTokenizer tokens = new StringTokenizer(data, VARIABLE_DELIMETER, true);
        StringBuffer sb = new StringBuffer();
        int state = 0;
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.equals(VARIABLE_DELIMETER)) {
                if (state == 0) state = 1;
                else if (state == 2) state = 0;
                else {
                    sb.append(VARIABLE_DELIMETER);
                    state = 0;
                }
            }
            else if (state == 1) {
                state = 2;
                // The token is looked up as a field name of the given entry; a missing field, or
                // one whose get() is null, prints as the word null.
                MapEntry entry = map.get(token);
                String value = "null";
                if (entry != null)
                    value = entry.get();
                if (value == null)
                    value = "null";
                // format string so it can be copied/pasted into the map
                if (paren) {
                    sb.append(DELIMETER);
                    // A multi-line value gets + and a line break right after the opening quote and
                    // before each inner line break, so every output line except the last ends in
                    // CONTINUE_CHAR. For a\r\nb this writes the lines '+ then a+ then b', which
                    // parseTriggers joins back into 'a\r\nb'.
                    if (value.indexOf("\r\n") != -1) {
                        sb.append(CONTINUE_CHAR);
                        sb.append("\r\n");
                        value = replace(value, "\r\n", CONTINUE_CHAR + "\r\n");
                    }
                    sb.append(replace(value, DELIMETER, DELIMETER + DELIMETER));
                    sb.append(DELIMETER);
                }
                else
                    sb.append(value);
            }
            else
                sb.append(token);
        }
        // put a '.' on the end so that the user knows where it ends
        sb.append(TERMINATOR);
        // Worked case: with the template Give %player% %amount%, entries whose get() gives P1 and
        // 5, and paren true, the result is Give 'P1' '5'. with the terminator at the end.
        return sb.toString();
    } //fillString


    /**
     * convert MapEntry information into string,
     * replacing the variable with values contain within MapEntry
     */
    public String getAction(Understanding.MapStore map) {
        // Defaults to quoted values so the text can be fed back into parseTriggers unchanged.
        return getAction(map, true);
    } //getAction

    /**
     * Returns null when the entry has no action field, as with the no action record whose only
     * field is its zero bytes. Otherwise the action number indexes both ACTION_LIST for the name
     * and ACTION_TEXT for the template, giving Name: filled-template; createFromString later
     * matches on the part before the colon.
     */
    public String getAction(Understanding.MapStore map, boolean parens) {
        Understanding.NumericEntry no = (Understanding.NumericEntry)map.get("action");
        if (no != null) {
            if (Reader.debug >= 4)
                map.dump();
            return MapLookupList.ACTION_LIST[no.intValue()] + ": " + fillString(MapLookupList.ACTION_TEXT[no.intValue()], map, parens);
        }
        return null;
    } //getAction


    public String getCondition(Understanding.MapStore map) {
        return getCondition(map, true);
    } //getCondition

    /**
     * Same as getAction but with the condition number, CONDITION_LIST and CONDITION_TEXT, and the
     * tree is dumped from debug level 3 instead of 4.
     */
    public String getCondition(Understanding.MapStore map, boolean parens) {
        Understanding.NumericEntry no = (Understanding.NumericEntry)map.get("condition");
        if (no != null) {
            if (Reader.debug >= 3)
                map.dump();
            return MapLookupList.CONDITION_LIST[no.intValue()] + ": " + fillString(MapLookupList.CONDITION_TEXT[no.intValue()], map, parens);
        }
        return null;
    } //getCondition

    /**
     * search for 'data' in 'list' and build MapStore using 'parser'.
     * 'list' is a list of text, and 'text' is a template associated with
     * with each list item (must appear in the same order as the text).
     * A template is built by:
     *  1) the items found seperated by '%'
     *  2) and the template text is seperated by "'"
     *  generate an error if not enough data
     *  create map, return null if mismatch
     */
    public Understanding.MapStore createFromString(String key, String[] names,
	String[] text, Parser parser, String keyname) {

	// The part before the first colon names the entry; without a colon the whole line is the name.
	// For Give: 'P1' '5'. the name is Give, compared case-insensitively with each entry of names.
	String type = null;
	int c = key.indexOf(KEY_SEPARATOR);
	if (c != -1)
	  type = key.substring(0, c); // before :
	else type = key;

	int i;
	for (i = 0; i < names.length; i++) {
	  if (type.equalsIgnoreCase(names[i])) {
	    // The template of the matched name drives extraction: each %variable% in it takes the next
	    // token that QuotedStringTokenizer yields from the whole line, so the values must appear
	    // in the same order as the variables in the template.
	    StringTokenizer tokens = new StringTokenizer(text[i], VARIABLE_DELIMETER, true);
	    QuotedStringTokenizer data = new QuotedStringTokenizer(key, DELIMETER);
	    // Seed values: the matched name under keyname (condition or action) and enabled set to 4,
	    // which a template variable named enabled would overwrite.
	    HashMap map = new HashMap();
	    map.put(keyname, names[i]);
	    map.put("enabled", Integer.valueOf(4));
	    try {
		// This first create, from the seed values only, yields an entry whose getParser() is kept
		// for the full build below, so that build goes to the parser for the matched record.
		Understanding.MapStore found = (Understanding.MapStore)parser.create(map);
		Parser fparser = found.getParser();
		if (Reader.debug >= 10)
		  System.out.println("Found template match. " + found + " parser:" + fparser.getName());
		// Here % just toggles between skipping template text (0) and reading a variable name (1);
		// a %% pair toggles twice and takes no value.
		int state = 0;
		// for each token, extract similar token from data
		while (tokens.hasMoreTokens()) {
		    String token = tokens.nextToken();
		    if (token.equals(VARIABLE_DELIMETER)) {
			if (state == 0) state = 1; // switch to value search
			else state = 0; // assume: end seperator, found above or grouping % sign
		    }
		    else if (state == 1) {
			if (data.hasMoreTokens()) {
			    String str = data.nextToken();
			    // Variable names are lower-cased as keys, so a template variable Location is
			    // stored as location, and each value is the raw token from the line.
			    map.put(token.toLowerCase(), str);
			    if (Reader.debug >= 10)
			      System.out.println(token + "=" + str);
			}
			else {
			    // Too few values in the line rejects it with null instead of building a partial
			    // entry.
			    System.out.println("No value for " + token + " in " + key);
			    return null;
			}
		    }
		}
		try {
		    // Builds the final entry from all collected values; if conversion fails the message is
		    // printed and, after the break below, the method returns null.
		    return (Understanding.MapStore)fparser.create(map);
		}
		catch (Understanding.CreationException e) {
		    System.out.println("Conversion failed. " + e.getMessage());
		}
	    }
	    catch (Understanding.CreationException e) {
		System.out.println("Invalid action. " + e.getMessage());
	    }
	    // Only the first matching name is tried; stopping here also leaves i below names.length,
	    // so the Not Found message is skipped.
	    break;
	  }
	} //for
	// i reaching names.length means no name matched; every failure path in this method ends by
	// returning null.
	if (i >= names.length) {
	    System.out.println("Not Found. " + key);
	}
	return null;
  } //createFromString


    /**
     * Static table shared by every instance that maps GROUP_LIST names to their index;
     * parseTriggers treats a negative result as an unknown player.
     */
    private final static LookupList playerLookup = new TableLookupList(MapLookupList.GROUP_LIST);


    /**
     * convert a player name into its group index
     */
    public int getPlayerFromString(String key) {
	return playerLookup.getValue(key);
    } //getPlayerFromString


    /**
     * Headings and comment prefix of the trigger text form; showTriggers writes them, and
     * parseTriggers compares whole lines with the headings ignoring case and skips lines starting
     * with the prefix.
     */
    static final public String COMMENT_STR = "#";
    static final public String PLAYERS_HEADING = "PLAYERS:";
    static final public String CONDITIONS_HEADING = "CONDITIONS:";
    static final public String ACTIONS_HEADING = "ACTIONS:";

    /**
     * KEY_SEPARATOR ends the entry name, DELIMETER quotes values, TERMINATOR ends each line
     * written by fillString, CONTINUE_CHAR at the end of a line joins the next line, and
     * VARIABLE_DELIMETER marks template variables.
     */
    static final private String KEY_SEPARATOR = ":";
    static final private String DELIMETER = "'";
    static final private String TERMINATOR = ".";
    static final private String CONTINUE_CHAR = "+"; // move to next line w/o newline
    static final private String VARIABLE_DELIMETER = "%";


    /**
     * generate triggers from the text in the input file.
     */
    public void parseTriggers(BufferedReader r, PrintWriter out) throws IOException {

	if (isProtected())
	    throw new MapProtectedException();


	// Each finished trigger is an Object[] of conditions, actions, four pad bytes and players, the
	// order of the fields in triggerParser's trigger record.
	Vector triggerList = new Vector();
	String str;
	// START before any PLAYERS: heading, then PLAYER, CONDITION and ACTION. A heading out of order
	// is counted as an error but still moves to its section, so the rest of the file is still
	// checked.
	final int SECTION_START = 0, SECTION_PLAYER = 1, SECTION_CONDITION = 2,
	SECTION_ACTION = 3;
	int section = SECTION_START;
	Object[] triggers;
	Integer[] players=null;
	Understanding.MapEntry[] conditions=null;
	Understanding.MapEntry[] actions=null;
	// index is the next free slot of the current conditions or actions array; errors counts every
	// problem, and any count above zero leaves the triggers unchanged.
	int index=0, lineno = 0, errors = 0;

	// Frees every string used as an action Text in the current triggers before reading. This lets
	// addString reuse those slots for the new texts. The table is put back if the file has errors.
	String[] keptStrings = stringList.strs.clone();
	deleteStrings();

	while ((str = r.readLine()) != null) {
	    lineno++;
            // Echoes each line read here to stderr with its count; lines pulled in by a
            // continuation are not counted, so later line numbers shift by that many.
            System.err.println(lineno + " " + str);
	    if (str.equalsIgnoreCase(PLAYERS_HEADING)) {
		if (section == SECTION_PLAYER) {
		    out.println("Trigger Not Finished. (Need " + CONDITIONS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		}
		else if (section == SECTION_CONDITION) {
		    out.println("Trigger Not Finished. (Need " + ACTIONS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		}
		else if (section == SECTION_ACTION) {
		    // A PLAYERS: heading after an action section closes the previous trigger: the
		    // remaining action slots up to 64 get default entries from actionParser.create() and
		    // the trigger is stored. In a player or condition section the unfinished trigger is
		    // dropped and counted as an error.
		    while (index < 64)
			try {
			    actions[index++] = actionParser.create();
			} catch (Understanding.CreationException e) {
			    e.printStackTrace();
			}
		    byte[] unk = new byte[] {0,0,0,0}; // unknown 4 bytes
		    triggerList.add(new Object[] { conditions, actions, unk, players });
		}
		// Triggers are numbered from 1 in the report, counting those already stored.
		out.println("Trigger " + (triggerList.size()+1));
		section = SECTION_PLAYER;
		// One flag per group, 28 in all: each player line sets its flag to 1, and at CONDITIONS:
		// the flags still unset become 0.
		players = new Integer[28];
	    }
	    else if (str.equalsIgnoreCase(CONDITIONS_HEADING)) {
		if (section == SECTION_START || section == SECTION_ACTION) {
		    out.println("No Trigger Started. (Need " + PLAYERS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		}
		else if (section == SECTION_CONDITION) {
		    out.println("Trigger Not Finished. (Need " + ACTIONS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		}
		else if (section == SECTION_PLAYER) {
		    for (int i = 0; i < players.length; i++)
			if (players[i] == null)
			    players[i] = Integer.valueOf(0);
		}
		section = SECTION_CONDITION;
		// Every trigger has exactly 16 condition slots, filled from index 0.
		conditions = new Understanding.MapEntry[16];
		index = 0;
	    }
	    else if (str.equalsIgnoreCase(ACTIONS_HEADING)) {
		if (section == SECTION_START || section == SECTION_ACTION) {
		    out.println("No Trigger Started. (Need " + PLAYERS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		}
		else if (section == SECTION_PLAYER) {
		    out.println("Trigger Not Finished. (Need " + CONDITIONS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		}
		else if (section == SECTION_CONDITION) {
		    // Unused condition slots get default entries from conditionParser.create(), so each
		    // trigger keeps all 16.
		    while (index < 16)
			try {
			    conditions[index++] = conditionParser.create();
			} catch (Understanding.CreationException e) {
			    e.printStackTrace();
			}
		}
		section = SECTION_ACTION;
		// Every trigger has exactly 64 action slots, filled from index 0.
		actions = new Understanding.MapEntry[64];
		index = 0;
	    }
	    else if (!str.startsWith(COMMENT_STR)) { // not a comment
		// A line ending in CONTINUE_CHAR starts a joined value: its + is dropped without a line
		// break, each following line that ends in + adds its text and \r\n, and the first line
		// without + closes the value. This reverses the multi-line output of fillString.
		if (str.endsWith(CONTINUE_CHAR)) {
		  StringBuffer sb = new StringBuffer(str.substring(0, str.length() - CONTINUE_CHAR.length()));
		  String more = null;
		  do {
		    more = r.readLine();
		    if (more != null) {
		      if (more.endsWith(CONTINUE_CHAR)) {
			sb.append(more.substring(0, more.length() - CONTINUE_CHAR.length()) + "\r\n");
		      }
		      else break;
		    }
		  } while (more != null);
		  // End of file inside a continued value is an error; the partial text is still parsed
		  // below.
		  if (more == null) {
		    out.println("Unexpected end of file.");
		    errors++;
		  }
		  else {
		    sb.append(more);
		  }
		  str = sb.toString(); // new string
		} //if
		switch (section) {
		case SECTION_START:
		    out.println("No Trigger Started. (Need " + PLAYERS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		    break;

		case SECTION_PLAYER:
		    // Each player line sets one group flag; a name playerLookup does not know counts as an
		    // error.
		    int row = getPlayerFromString(str);
		    if (row >= 0)
			players[row] = Integer.valueOf(1);
		    else {
			out.println("Error in Player line " + lineno + " " + str);
			errors++;
		    }
		    break;

		case SECTION_CONDITION:
		    Understanding.MapStore me = createFromString(str, MapLookupList.CONDITION_LIST, MapLookupList.CONDITION_TEXT, conditionParser, "condition");
		    // The result is stored even when null so that index still advances; the error count
		    // then keeps the map from being changed.
		    conditions[index++] = me;
		    if (me == null) {
			out.println("Error in Condition line " + lineno + " " + str);
			errors++;
		    }
		    break;

		case SECTION_ACTION:
		    me = createFromString(str, MapLookupList.ACTION_LIST, MapLookupList.ACTION_TEXT, actionParser, "action");
		    actions[index++] = me;
		    if (me == null) {
			out.println("Error in action line " + lineno + " " + str);
			errors++;
		    }
		    break;

		default:
		    out.println("No Trigger Started. (Need " + PLAYERS_HEADING + ")");
		    out.println("Error in line " + lineno + " " + str);
		    errors++;
		    break;
		} //switch
	    } //else if
	} //while string read

	// End of input closes the last trigger only once its action section was reached, with the same
	// padding to 64 actions as at a PLAYERS: heading.
	if (section == SECTION_ACTION) {
	    while (index < 64)
		try {
		    actions[index++] = actionParser.create();
		} catch (Understanding.CreationException e) {
		    e.printStackTrace();
		}
	    byte[] unk = new byte[] {0,0,0,0}; // unknown 4 bytes
	    triggerList.add(new Object[] { conditions, actions, unk, players });
        }
	else if (section == SECTION_START) {
	    // A file without any PLAYERS: heading is an error, so an empty file changes nothing.
	    out.println("No triggers in file.");
	    out.println("Error in line " + lineno + " " + str);
	    errors++;
	}
	else {
	    // Ending inside a player or condition section is also an error, so a cut-off last trigger
	    // blocks the whole file.
	    out.println("Last trigger not completed.");
	    out.println("No triggers in file.");
	    out.println("Error in line " + lineno + " " + str);
	    errors++;
	}
	// create list of triggers from triggerList. If errors is 0 then continue to fill/replace triggers section in map
	triggers = new Object[triggerList.size()];
	for (int i = 0; i < triggerList.size(); i++)
	    triggers[i] = triggerList.elementAt(i);
	out.println(triggers.length + " triggers read.");
	System.out.println(triggers.length + " triggers read.");
	// Only a file with no errors reaches the map; triggerParser.create builds a new TRIG payload
	// from the collected trigger arrays.
	if (errors == 0) {
            try {
                Understanding.MapStore reTriggers = (Understanding.MapStore)triggerParser.create(triggers);
		if (Reader.debug >= 10)
		    reTriggers.dump();

		// overwrite trigger in map
		MapUnderstanding.MapStore parent;
		parent = (Understanding.MapStore)this.map.get("map.triggers");
		// Child 2 of the section store is its payload, as in copySection and prestore; it is
		// removed and the new payload appended, which replaces every existing trigger at once.
		Vector mapV = parent.getChildren();
		mapV.removeElementAt(2);
		mapV.add(reTriggers);
		out.println("All existing triggers replaced.");
		System.out.println("All existing triggers replaced.");
            }
            catch (CreationException e) {
		e.printStackTrace();
		// A failed build of the payload becomes an unchecked exception after its stack trace is
		// printed.
		throw new RuntimeException();
            }
        }
	else {
	  // Puts back the table saved before deleteStrings, undoing both the freed slots and any text
	  // added while the file was parsed.
	  stringList.strs = keptStrings;
	  out.println("There were " + errors + " errors in loading. Triggers not changed.");
	  System.out.println("There were " + errors + " errors in loading. Triggers not changed.");
	}
    }


    /**
     * convert MapEntry type triggers into string form:
     * "PLAYERS:\n" + <list> + "CONDITIONS:\n" + <list for criterion> + "ACTIONS:\n" + <list for action>
     */
    public void showTriggers( PrintStream out ) {

	if (isProtected())
	  throw new MapProtectedException();

	Enumeration triggerEnumeration;
	// With no Triggers section nothing is printed.
	Understanding.MapStore entry = (Understanding.MapStore)map.get("map.triggers.triggers");
	if (entry != null) {

	    triggerEnumeration = entry.getChildren().elements();

	    Understanding.MapStore current;
	    // for each trigger section
	    while (triggerEnumeration.hasMoreElements()) {

		// The separator line starts with COMMENT_STR, so parseTriggers skips it when this output
		// is read back.
		out.println("#-------------------------------------Trigger-------------------------------------");

	        current = (Understanding.MapStore)triggerEnumeration.nextElement();

		if (Reader.debug >= 10) {
		    out.println(current);
		    current.dump();
		}
		Enumeration players = null;

		// dump players

	        out.println(PLAYERS_HEADING);
		// Group flags are read in order: position i names GROUP_LIST[i], and only nonzero flags
		// are printed, so flags 1, 0, 1 print the first and third group names.
		players = current.getEnumeration("trigger.groups.*.group");
		int i = 0;
		if (players != null)
		{

	            while (players.hasMoreElements()) {
    	                Understanding.NumericEntry player = (Understanding.NumericEntry)players.nextElement();
            	        if (player != null && player.intValue() != 0)
			    out.println(MapLookupList.GROUP_LIST[i]);
			i++;
                    }

		} //if
		else
		    out.println("Null section");

		// dump conditions
		out.println(CONDITIONS_HEADING);
	        // Each condition slot holds one child, the record read for it; getCondition returns
	        // null for a record without a condition field, and nothing is printed for it.
	        Enumeration conditionEnumeration= ((Understanding.MapStore)current.get("trigger.conditions")).getChildren().elements();
		Understanding.MapStore conditionSlot;
		Understanding.MapStore condition;
		String str;
		while (conditionEnumeration.hasMoreElements()) {

		    conditionSlot = (Understanding.MapStore)conditionEnumeration.nextElement();
		    condition = (Understanding.MapStore)conditionSlot.getChildren().elementAt(0);
		    str = getCondition(condition);
		    if (str != null)
			out.println(str);
		}

		// dump actions
		out.println(ACTIONS_HEADING);
		Understanding.MapStore actionList =(Understanding.MapStore) current.get("trigger.actions");
		Enumeration actionEnumeration;

		// Each action slot likewise holds one record; records for which getAction returns null are
		// not printed.
		actionEnumeration = actionList.getChildren().elements();
		while (actionEnumeration.hasMoreElements()) {
		    Understanding.MapStore actionSlot = (Understanding.MapStore)actionEnumeration.nextElement();
		    Understanding.MapStore action = (Understanding.MapStore)actionSlot.getChildren().elementAt(0);

		    str = getAction(action);
		    if (str != null)
			out.println(str);
		}
	    }
	}
    }


    /**
     * Reports the GUPS section that fullProtect adds. The author and e-mail fields are
     * string-table indexes, resolved through getString, so a missing slot prints as null.
     */
    public String getGUInfo() {
        if (map.get("map.gups") == null) return "No info available.";

        StringBuffer buffer = new StringBuffer();
        int version = ((Understanding.NumericEntry)map.get("map.gups.data.version")).intValue();
        int prot = ((Understanding.NumericEntry)map.get("map.gups.data.protectionlevel")).intValue();
        int authoridx = ((Understanding.NumericEntry)map.get("map.gups.data.authorstr")).intValue();
        int emailidx = ((Understanding.NumericEntry)map.get("map.gups.data.e-mailstr")).intValue();

        buffer.append("Protection Level: " + prot + "\n");
        buffer.append("Author: " + getString(authoridx) + "\n");
        buffer.append("E-mail: " + getString(emailidx) + "\n");

        return buffer.toString();
    }


    /**
     * Reads the SCMToolkit (PROT) section. The level reads Encrypted when a StarEdit Owner (IOWN)
     * section is also present and Protected otherwise; then the protect message and the text
     * follow on their own lines.
     */
    public String getSTInfo() {
        if (map.get("map.SCMToolkit") == null) return "No info available.";

        StringBuffer buffer = new StringBuffer();
        String prot = "Protected";
        if (map.get("map.StarEdit Owner") != null) prot = "Encrypted";
        String passwd = ((Understanding.STProtectedStringEntry)map.get("map.SCMToolkit.data.password")).toString();
        String protmsg = ((Understanding.STProtectedStringEntry)map.get("map.SCMToolkit.data.protect")).toString();
        String author = ((Understanding.StringEntry)map.get("map.SCMToolkit.data.text")).toString();

        buffer.append("Protection Level: " + prot + "\n");
        buffer.append(protmsg + "\n");
        buffer.append(author + "\n");

        return buffer.toString();
    }


    /**
     * Decodes the string section straight to standard output without the None entry that init
     * adds, so String j here is table index j+1 there.
     */
    public void showStrings() {

	if (isProtected())
	    throw new MapProtectedException();

	if (map.get("map.strings.strsec") != null) {
	  int strcnt = ((Understanding.NumericEntry)map.get("map.strings.strsec.strcnt")).intValue();
	  Enumeration strptr = ((Understanding.MapStore)map.get("map.strings.strsec.strptr")).getChildren().elements();
	  byte[] data = ((Understanding.VoidEntry)map.get("map.strings.strsec.data")).getData();
	  // strings has strcnt entries filled in pointer order; an entry whose pointer falls outside
	  // data stays null and prints as null.
	  String[] strings = new String[strcnt];
	  int idx = 0;
	  while (strptr.hasMoreElements() && idx < strings.length)  {
	    int num = ((Understanding.NumericEntry)
	    ((Understanding.MapStore)strptr.nextElement()).get("strptr")).intValue();
	    // 2050 is the count word plus 1024 two-byte pointers, the same as prestore's 2 + max*2
	    // with the smallest max, so subtracting it turns a pointer into an offset in data: pointer
	    // 2051 reads from data[1].
	    num -= 2050;
	    if (num >= 0 && num < data.length) {
		StringBuffer buffer = new StringBuffer();
		// Each string runs to the next zero byte or the end of data, one byte per char. Unlike
		// init, offset 0 is read too and gives an empty string when data[0] is zero, as prestore
		// writes it.
		while (num < data.length && data[num] != 0) {
		    buffer.append((char)data[num++]);
		}
		strings[idx] = buffer.toString();
	    }
	    idx++;
	  }
	  for( int j = 0; j < strings.length; j++)
            System.out.println("String " + j + ". " + strings[j]);
	}
    }


    //
    // terrain stuff
    //

    /**
     * Get the tileset type of the map.
     * @return the tileset type, or -1 if it can't be determined.
     */
    public int getTerrain() {
	MapUnderstanding.NumericEntry entry = (MapUnderstanding.NumericEntry)map.get("map.tileset.tileset");
	if (entry != null)
	    return entry.intValue();
	else return -1;
    } //getTerrain


    /**
     * Get the name of the tileset.
     * @return the tileset name or "Unknown" if it can't be determined.
     */
    public String getTerrainName() {
	int tileset = getTerrain();
	if (tileset >= 0 && tileset < MapLookupList.TILESET_LIST.length)
	    return MapLookupList.TILESET_LIST[tileset];
	else return "Unknown";
    } //getTerrainName


    /**
     * Names the map type from the VER code: 0x3B gives SCM (1.00), 0xCD gives SCX (1.04), and any
     * code not listed gives Unknown.
     */
    public String getMapTypeName() {
        Understanding.NumericEntry ver = (Understanding.NumericEntry)map.get("map.ver.code");

	switch (ver.intValue()) {
	case 0x0039: return "SCM (Obsolete)";
	case 0x003B: return "SCM (1.00)";
	case 0x003F: return "SCM (1.04)";
	case 0x00CD: return "SCX (1.04)";
	}
	return "Unknown";
    }

    /**
     * Counts slot-control (OWNR) entries of type 6, which the OWNR table in mapParser names Human;
     * the count is 0 when that section is absent.
     */
    public int getMaxPlayers() {
	int maxplayers = 0;
        Enumeration entries = map.getEnumeration("map.slot control.player type.*.type");
	if (entries != null) {
	  while (entries.hasMoreElements()) {
            if (((Understanding.NumericEntry)entries.nextElement()).intValue() == 6)
		maxplayers++;
	  }
	}
	return maxplayers;
    }


    /**
     * Changes the tileset only when both the current value and tileNo are within 4 to 7: with a
     * current 5, convertTerrain(7) sets 7 and returns true, while a current 2 or a target 8
     * returns false and changes nothing.
     */
    public boolean convertTerrain(int tileNo) {

	if (isProtected())
	    throw new MapProtectedException();

	MapUnderstanding.NumericEntry entry = (MapUnderstanding.NumericEntry)map.get("map.tileset.tileset");
	if (entry != null && entry.intValue() >= 4 && entry.intValue() <= 7 && tileNo >= 4 && tileNo <= 7) {
	    entry.setInt(tileNo);
	    return true;
	}
	return false;
    } //convertTerrain


    //
    // colors
    //

    /**
     * Returns the player colors.
     * @return an array of 8 integers representing the color of each start location, or null if the
     * colors cannot be determined.
     */
    public int[] getPlayerColors() {

      if (isProtected())
	    throw new MapProtectedException();

      int[] colors = null;
      Enumeration enumeration = map.getEnumeration("map.color.player color.*.color");
      if (enumeration != null) {
	// The COLR list holds 8 entries, so the array fits exactly; without that section the result is
	// null.
	colors = new int[8];
	int c = 0;
	while (enumeration.hasMoreElements()) {
	  MapUnderstanding.NumericEntry entry = (MapUnderstanding.NumericEntry)enumeration.nextElement();
	  colors[c++] = entry.intValue();
	}
      }
      return colors;
    } //getPlayerColors


    /**
     * Sets the player colors.
     * @param colors an array of 8 integers representing the color of each start location
     * @return true if successful, false otherwise.
     */
    public boolean setPlayerColors(int[] colors) {

      if (isProtected())
	    throw new MapProtectedException();

      // Values are written in entry order, so colors must hold at least as many values as the
      // section has entries, 8 for COLR.
      Enumeration enumeration = map.getEnumeration("map.color.player color.*.color");
      if (enumeration != null) {
	int c = 0;
	while (enumeration.hasMoreElements()) {
	  MapUnderstanding.NumericEntry entry = (MapUnderstanding.NumericEntry)enumeration.nextElement();
	  entry.setInt(colors[c++]);
	}
	return true;
      }
      return false;
    } //setPlayerColors


    //
    // dimensions
    //

    /**
     * Get the dimensions of the map.
     * @return a Dimension object, or null if the dimensions cannot be determined.
     */
    public Dimension getDimensions() {
	Understanding.NumericEntry width = (Understanding.NumericEntry)map.get("map.dimensions.dims.width");
	Understanding.NumericEntry height = (Understanding.NumericEntry)map.get("map.dimensions.dims.height");
	if (width != null && height != null)
	    return new Dimension(width.intValue(), height.intValue());
	else return null;
    } //getDimensions


    /**
     * Get the map name.
     * @return the map name, or null if it cannot be determined.
     */
    public String getMapName() {
        // The SPRP section stores a string index, which getString resolves; an empty or
        // out-of-range slot gives null.
        return getString(((Understanding.NumericEntry)map.get("map.scenario.strs.name")).intValue());
    }


    /**
     * Get the map description.
     * @return the map description, or null if it cannot be determined.
     */
    public String getMapDescription() {
        return getString(((Understanding.NumericEntry)map.get("map.scenario.strs.description")).intValue());
    }


    //
    // upgrades
    //

    // sets a single type/name for all players/values
    private void setAll(int player, int value, String list, String valueName,
                        String type) {
        // Builds the path below the restriction section: for player 3, valueName max limit and
        // type limits it is player max limit.2.limits, since players count from 1 here and from 0
        // in the path. A player of 0 or less uses default max limit and ignores type.
        String which;
	if (player > 0)
	    which = "player " + valueName + "." + (player-1) + "." + type;
	else // all
	    which = "default " + valueName;

        Understanding.MapStore top = (Understanding.MapStore)map.get
	    ("map." + list + ".upgrades." + which);
        if (top != null) {
            Enumeration players = top.getChildren().elements();
            int i = 0;
            Understanding.MapStore current;
            // Each child is one upgrade's store whose first child holds its number; at most the
            // first 16 of the 46 or 61 upgrades are set.
            while (players.hasMoreElements() && i < 16) {
                current = (Understanding.MapStore)players.nextElement();
                // set the value held by this entry
                ((Understanding.NumericEntry)current.getChildren().elements().nextElement()).setInt(value);
                i++;
            }
	}
        else {
            // A missing path is only reported, so callers can name both the standard and the
            // Extended section and each may be absent.
            System.out.println("map." + list + ".upgrades." + which + "." + type + " not found");
        }
    } //setAll


    /**
     * -1 for minValue or maxValue leaves that setting alone. Each value goes to both the standard
     * and the Extended restriction sections, and for player 1 or above the same upgrades'
     * use-default entries of that player are set to 0.
     */
    public void setUpgradeSettings(int player, int minValue, int maxValue) {

        if (maxValue != -1) {
            setAll(player, maxValue, "Player Upgrade Restrictions Extended", "max limit", "limits");
            setAll(player, maxValue, "Player Upgrade Restrictions", "max limit", "limits");
        }
        if (minValue != -1) {
            setAll(player, minValue, "Player Upgrade Restrictions Extended", "starting", "start");
            setAll(player, minValue, "Player Upgrade Restrictions", "starting", "start");
        }
        // sets use default off if player != 0
        if (player > 0) {
            setAll(player, 0, "Player Upgrade Restrictions Extended", "use default", "player");
            setAll(player, 0, "Player Upgrade Restrictions", "use default", "player");
        }
    } //setUpgradeSettings


    /**
     * Scales each matched value by percent/100 in integer arithmetic, multiplying first: 150 turns
     * 100 into 150 and 50 turns 33 into 16. The enumeration must not be null, so callers check the
     * section first.
     */
    private void adjustAll(String key, int percent) {
        Enumeration e = map.getEnumeration(key);
        while (e.hasMoreElements()) {
            Understanding.NumericEntry entry = (Understanding.NumericEntry)e.nextElement();
            entry.setInt(entry.intValue()*percent/100);
        }
    }

    /**
     * Adjust the upgrades costs by a certain amount.
     * @param ore percentage to adjust ore by, for example, specifying 200 means twice as much
     * @param time percentage to adjust time by, for example, specifying 200 means twice as much
     * @param gas percentage to adjust gas by, for example, specifying 200 means twice as much
     */
    public void adjustUpgradeCosts(int ore, int gas, int time) {

	// Upgrades

	Enumeration e = map.getEnumeration("map.Upgrade Settings.upgrades.default.*.default");
	// Only when the Upgrade Settings section exists are its per-upgrade default flags set to 0 and
	// its base and extra ore, gas and time values scaled; the Extended section below gets the same
	// treatment on its own check.
	if (e != null) {

	  while (e.hasMoreElements())
	      ((Understanding.NumericEntry)e.nextElement()).setInt(0);

	  adjustAll("map.Upgrade Settings.upgrades.ore base.*.ore", ore);
	  adjustAll("map.Upgrade Settings.upgrades.ore extra.*.ore", ore);

	  adjustAll("map.Upgrade Settings.upgrades.gas base.*.gas", gas);
	  adjustAll("map.Upgrade Settings.upgrades.gas extra.*.gas", gas);

	  adjustAll("map.Upgrade Settings.upgrades.time base.*.time", time);
	  adjustAll("map.Upgrade Settings.upgrades.time extra.*.time", time);

	}

	// Extended Upgrade

	Enumeration f = map.getEnumeration("map.Upgrade Settings Extended.upgrades.default.*.default");
	if (f != null) {

	    while (f.hasMoreElements())
		((Understanding.NumericEntry)f.nextElement()).setInt(0);

	    adjustAll("map.Upgrade Settings Extended.upgrades.ore base.*.ore", ore);
	    adjustAll("map.Upgrade Settings Extended.upgrades.ore extra.*.ore", ore);

	    adjustAll("map.Upgrade Settings Extended.upgrades.gas base.*.gas", gas);
	    adjustAll("map.Upgrade Settings Extended.upgrades.gas extra.*.gas", gas);

	    adjustAll("map.Upgrade Settings Extended.upgrades.time base.*.time", time);
	    adjustAll("map.Upgrade Settings Extended.upgrades.time extra.*.time", time);

	}
    } //adjustUpgradeCosts


    /**
     * Allocate a new string in the map's string table and return its index.
     * ie the first free (null) slot, or a new slot at the end
     */
    public int addString(String str) {

	if (this.isProtected())
	    throw new MapProtectedException();

	if (Reader.debug > 3)
	    System.err.println("String Add (" + str + ")...");
	// Takes the first null slot from index 0; after init index 0 holds None, so new strings land
	// at 1 or later. With {None, a, null, b} the result is 2; with no null slot the table grows by
	// one and the result is the old length, 4 for a full four-slot table.
	String[] strs = null, temp = stringList.strs;
	int stringIndex = 0;
	while (stringIndex < temp.length && temp[stringIndex]!=null) stringIndex++;
	if (stringIndex >= temp.length) {
	    strs = new String[stringList.strs.length + 1];
	    System.arraycopy(stringList.strs, 0, strs, 0, stringList.strs.length);
	}
	else strs = temp;
	strs[stringIndex] = str;
	// Publishing the array through the holder makes every StaticLookupList see the new string at
	// once.
	stringList.strs = strs;

	return stringIndex; // stringIndex = allocated string
    }


    /**
     * Rebuilds the STR payload from the string table; store calls it before writing. Slot 0 (None)
     * is never written, and table index i gets pointer slot i-1.
     */
    public void prestore() {
	if (Reader.debug >= 3)
	    System.err.println("PreStore...");

	int max = 1; int size = 256;
	// The pointer count is the table length minus one, but never below 1024.
	max = stringList.strs.length-1;
	if (max < 1024) max = 1024; // minimum

	// build the string section data
	String[] strings = stringList.strs;

	// strstart is the section offset where data begins, after the count word and max two-byte
	// pointers: 2 + 1024*2 = 2050 for the smallest table. data[0] is a zero byte, so strstart
	// itself points at an empty string.
	int strstart = 2+max*2, l = 0;
	Object[] strptr = new Object[max];
	byte[] data = new byte[size];
	data[l++] = 0;
	int i = 1;
	while (i < strings.length) {
		// A null slot points at that shared empty string; init reads offset 0 back as null, so
		// freed slots stay null after a store and reload.
		if (strings[i] == null) {
	    	    strptr[i-1] = Integer.valueOf(strstart);
		}
		else {
	    	    // A string written at data offset l gets pointer strstart+l, so the first one, at
	    	    // l = 1, gets 2051 with the smallest table.
	    	    strptr[i-1] = Integer.valueOf(strstart+l);
		    // Growth adds the larger of the current size and the string length plus one: 256 bytes
		    // holding 250 with a 10-character string next grows to 512.
		    if (l+strings[i].length() >= data.length) {
                	byte[] temp = new byte[data.length + Math.max(data.length, strings[i].length()+1)];
                	System.arraycopy(data, 0, temp, 0, data.length);
                	data = temp;
            	    }
	    	    // getBytes uses the platform default charset, as new String does in init, and each
	    	    // string is followed by a zero terminator.
	    	    byte[] bstr = strings[i].getBytes();
	    	    System.arraycopy(bstr, 0, data, l, bstr.length);
	    	    l += bstr.length;
	    	    data[l++] = 0;
		}
		i++;
	}
	// point the remaining unused slots at the empty string
	while (i <= max)
	    strptr[(i++)-1] = Integer.valueOf(strstart);

	// Trims data to the bytes actually written.
	byte[] temp = new byte[l];
	System.arraycopy(data, 0, temp, 0, l);
	try {
	    // The three values fill strcnt, strptr and data of stringParser's record; the result
	    // replaces child 2 of the Strings section, as parseTriggers does for triggers.
	    Understanding.MapEntry str = stringParser.create(new Object[] { Integer.valueOf(max), strptr, temp });
	    Understanding.MapStore parent = (Understanding.MapStore)this.map.get("map.strings");
	    parent.getChildren().removeElementAt(2);
	    parent.getChildren().add(str);
	}
	catch (CreationException e) {
	    e.printStackTrace();
	}
    }


    /**
     * Nulls the table slot named by each action's Text index in every trigger. Index 0 and indexes
     * outside the table are left alone, and records without a text field are skipped.
     * parseTriggers calls it before reading so that addString reuses those slots.
     */
    private void deleteStrings() {
	// free the strings referenced by trigger action texts
	Understanding.MapStore triggerList =(Understanding.MapStore) map.get("map.triggers.triggers");
	if (triggerList != null) {
	  Enumeration triggerEnumeration = triggerList.getChildren().elements();
	  Understanding.MapStore trigger, action;
	  Understanding.NumericEntry text;
	  while (triggerEnumeration.hasMoreElements()) {
	    trigger =(Understanding.MapStore)triggerEnumeration.nextElement();
	    Understanding.MapStore actionList =(Understanding.MapStore) trigger.get("trigger.actions");
	    Enumeration actionEnumeration;
	    actionEnumeration = actionList.getChildren().elements();

	    while (actionEnumeration.hasMoreElements()) {
	  	action = (Understanding.MapStore)((Understanding.MapStore)actionEnumeration.nextElement()).getChildren().elementAt(0);
		  text = (Understanding.NumericEntry) action.get("text");
		  if (text != null) {
		      int stringIndex = text.intValue();
		      if (stringIndex > 0) {
		          if (stringIndex >= 0 && stringIndex < stringList.strs.length) {
		              stringList.strs[stringIndex] = null;
		          }
		      }
		  }
	    }
	  }
	}
    }


    /**
     * Puts the source section's payload (child 2) into this map's section of the same name. The
     * object is shared, not copied, so later changes through either map show in both. Throws
     * MapException when either map lacks the section. Copying Strings or Switches reads the string
     * table and the names again, as load does, since store writes the strings from that table.
     */
    public void copySection(String section, MapUnderstanding.MapStore source) {
        // Besides the name and address tables, init also recomputes protectionVersion, so copying
        // Strings or Switches can change what isProtected reports.
        MapUnderstanding.MapStore from = (MapUnderstanding.MapStore)source.get("map." + section);
        MapUnderstanding.MapStore to = (MapUnderstanding.MapStore)map.get("map." + section);
        if (from != null && to != null) {
            Vector fromV = from.getChildren();
            Vector toV = to.getChildren();
            toV.setElementAt(fromV.elementAt(2), 2);
            if (section.equals("Strings") || section.equals("Switches")) init();
        }
        else throw new MapException("Lookup failed: " + section);
    } //copySection


    /**
     * get a reference to the root MapStore
     */
    public MapUnderstanding.MapStore getMap() {
        if (isProtected())
            throw new MapProtectedException();
        return map;
    } //getMap


    //NOTE: This only removes 'definitions' of location. A more complete approach
    //would scan the entire map for references of the removed locations, and update
    //them, but this is probably not necesarry
    public boolean repairLocationStrings() {

	// Rebuilds the location name table and clears locations whose name index no longer resolves.
	// list[0] is None and location k, counting from 1, goes to list[k], matching the 0-based
	// lookup of trigger Location fields; 257 slots fit None plus the 255 MRGN entries.
	boolean deleted = false;
        MapUnderstanding.MapStore top = (MapUnderstanding.MapStore)map.get("map.locations.locations");
	if (top != null) {
          String[] list = new String[257];
	  Enumeration locs = top.getChildren().elements();
	  MapUnderstanding.MapStore current;
	  int i = 0;
	  list[i++] = "None";
	  while (locs.hasMoreElements()) {
	    current = (MapUnderstanding.MapStore)locs.nextElement();
	    MapUnderstanding.NumericEntry str = (MapUnderstanding.NumericEntry)current.get("location.str");
	    list[i] = this.getString(str.intValue());
	    // A location without a name is cleared (name index, corners and flags) only when one of
	    // those values is nonzero, so locations that are already empty are neither reported nor
	    // counted.
	    if (list[i] == null) {

	       MapUnderstanding.NumericEntry sx = (MapUnderstanding.NumericEntry)current.get("location.start x");
	       MapUnderstanding.NumericEntry sy = (MapUnderstanding.NumericEntry)current.get("location.start y");
	       MapUnderstanding.NumericEntry ex = (MapUnderstanding.NumericEntry)current.get("location.end x");
	       MapUnderstanding.NumericEntry ey = (MapUnderstanding.NumericEntry)current.get("location.end y");
               MapUnderstanding.NumericEntry flags = (MapUnderstanding.NumericEntry)current.get("location.flags");

	       if (sx.intValue() != 0 || ex.intValue() != 0 || sy.intValue() != 0 || ey.intValue() != 0 || flags.intValue() != 0) {
		 str.setInt(0);
	         sx.setInt(0); ex.setInt(0);
	         sy.setInt(0); ey.setInt(0);
                 flags.setInt(0);
		 deleted = true;
	         System.out.println("Location " + i + " deleted.");
               }
	    }
	    i++;
	  }
	  locationList.strs = list;
	}
	return deleted;
    } //repairLocationStrings


    /**
     * Protect map for mapping utility. This will
     * destroy all reference to other strings and
     * destroys data such as the wav counter and switch counter
     * that will prevent it from being read by other utilities,
     * so most information in the map will be destroyed.
     */
    public void fullProtect() {

	// protectionVersion is not recomputed after protecting, so store can still write this map;
	// once the result is loaded again, getProtectionVersion returns a nonzero code, since the GUPS
	// version written here is 1.
	if (isProtected())
	    throw new MapProtectedException();

	if (Reader.debug > 0)
	    System.err.println("Debug mode: " + Reader.debug);

	if (Reader.debug >= 4)
	    System.err.println("protecting...");

	// Sections are added and removed directly in the child vector of the root store.
	MapUnderstanding.MapStore root = (MapUnderstanding.MapStore)map.get("map");
	Vector v = root.getChildren();

	// add GUPS section

	int version = 1;
	int authorstr = 0;
	int emailstr = 0;

	if (Reader.debug >= 15)
	    System.err.println(map.get("map.strings.strsec"));

	// Author and e-mail go into the string table now and prestore writes them at store time, which
	// is why setName and setEMail must come first.
	authorstr = addString(username);
	emailstr = addString(useremail);

	Understanding.MapEntry gupsMap = map.get("map.VCOD");
	// The GUPS section goes right after VCOD; if VCOD is absent indexOf gives -1 and it becomes
	// the first section.
	int idx = v.indexOf(map.get("map.VCOD"));

	try {
	    // The GUPS data is version 1, protection level 50 and the two string indexes, in the field
	    // order of the gups record.
	    gupsMap = gups.create
	    (new Object[] { "GUPS", null,
                new Object[] { Integer.valueOf(version), Integer.valueOf(50),
                Integer.valueOf(authorstr), Integer.valueOf(emailstr)}
            });
        }
        catch (CreationException e) {
            e.printStackTrace();
        }

	v.add(idx+1, gupsMap);

	// remove ISOM, TILE, UPUS, switch, StarEdit owner and WAV sections
	map.delete("map.ISOM");
	map.delete("map.TILE");
	map.delete("map.UPUS");
	map.delete("map.switches");
	map.delete("map.StarEdit Owner");
	map.delete("map.Wavs");

	// change locations to unique random values
	Understanding.MapStore locations = (Understanding.MapStore)map.get("map.locations.locations");
	if (locations != null) {

	  Enumeration locs = locations.getChildren().elements();
	  Understanding.MapStore current;
	  while (locs.hasMoreElements()) {
	    current = (Understanding.MapStore)locs.nextElement();
	    Understanding.NumericEntry str = (Understanding.NumericEntry)current.get("location.str");
	    // Each location name index becomes 1024 plus a random value below 32768, so it falls
	    // within 1024 to 33791.
	    str.setInt(1024 + (int)(Math.random() * 32768));
	  }
	}


	// report actions flagged with bit 0x02 and actions of type 47
	Understanding.MapStore triggerList =(Understanding.MapStore) map.get("map.triggers.triggers");
	if (triggerList != null) {
	  Enumeration triggerEnumeration = triggerList.getChildren().elements();
	  Understanding.MapStore trigger,
				 actionList,
				 actionSlot,
				 action;
	  Enumeration actionEnumeration;
	  Understanding.NumericEntry type;

	  Understanding.MapEntry flags;

	  // Nothing is changed in this pass: with debug on, actions whose enabled value has bit 0x02
	  // set, or whose action number is 47, are only printed.
	  while (triggerEnumeration.hasMoreElements()) {

	    trigger =(Understanding.MapStore)triggerEnumeration.nextElement();
	    actionList =(Understanding.MapStore)trigger.get("trigger.actions");

	    actionEnumeration = actionList.getChildren().elements();
	    while (actionEnumeration.hasMoreElements()) {

	      actionSlot = (Understanding.MapStore)actionEnumeration.nextElement();
	      action = (Understanding.MapStore)actionSlot.getChildren().elementAt(0);

	      flags = action.get("enabled");
	      if (flags != null) {
		if ((((Understanding.NumericEntry)flags).intValue() & 0x02) == 0x02) {
		  if (Reader.debug > 0)
	    	    System.out.println("delete:" + action);
		}
		else {
		  type = (Understanding.NumericEntry)action.get("action");
		  if (type.intValue() == 47) {
		    if (Reader.debug > 0)
	    	      System.out.println("delete:" + action);
		  }
	        }
	      }
	    }
	  }
	}
    }


    /**
     * Parses the whole byte array into a fresh root. A failed parse leaves map null, skips init
     * and keeps the previous protectionVersion, initially -1, so guarded methods keep throwing
     * after a failed first load.
     */
    public void load(byte[] data) {
        if (Reader.debug > 3)
            System.err.println("loading...");
        DataStore data_ob = new DataStore(data);
        map = new MapStore("root");
        if (!mapParser.parse(data_ob, map))
            map = null;
        else
            init();
        if (Reader.debug > 3)
            System.err.println("done.");
    } //load


    /**
     * Needs map set. It caches the protection state, then rebuilds the string, location and switch
     * tables in that order, because location and switch names are resolved through getString.
     */
    public void init() {

        protectionVersion = this.getProtectionVersion();

	if (Reader.debug > 3)
	    System.err.println("init...");

        // load strings
        if (map.get("map.strings.strsec") != null) {

          int strcnt = ((Understanding.NumericEntry)map.get("map.strings.strsec.strcnt")).intValue();

          Enumeration strptr = ((Understanding.MapStore)map.get("map.strings.strsec.strptr")).getChildren().elements();
          byte[] data = ((Understanding.VoidEntry)map.get("map.strings.strsec.data")).getData();


          // strcnt+1 slots: index 0 is None and pointer n, counting from 0, fills slot n+1, which
          // is why text and name indexes count from 1.
          String[] strings = new String[strcnt+1];
          int i = 0;

	  strings[i++] = "None";

          while (strptr.hasMoreElements() && i < strings.length) {
            int offset = ((Understanding.NumericEntry)((Understanding.MapStore)strptr.nextElement()).get("strptr")).intValue();

            // A pointer minus 2050 is an offset in data: pointer 2055 gives the bytes from data[5]
            // up to the next zero or the end. Offset 0, the shared empty string prestore writes
            // for null slots, becomes null; a negative or too large offset is reported and its
            // slot stays null.
            offset -=  2050;
            if (offset > 0 && offset < data.length) {

                int idx = offset;
                int len = 0;
                while (idx + len < data.length && data[idx + len] != 0) len++;
                // new String decodes with the platform default charset, matching getBytes in
                // prestore.
                strings[i] = new String(data, idx, len);
            }
	    else if (offset == 0) {
		strings[i] = null;
	    }
	    else System.err.println("Corrupt data in String Section (strptr=" + offset + ")");
            i++;
          }
	  stringList.strs = strings;
        }



        // load location names
        Understanding.MapStore top = (Understanding.MapStore)map.get("map.locations.locations");
	if (top != null) {
          // Same None-first layout as repairLocationStrings, so location k of MRGN is index k for
          // the trigger Location fields.
          String[] list = new String[257];
	  Enumeration locs = top.getChildren().elements();
	  int i = 0;
	  list[i++] = "None";
          while (locs.hasMoreElements()) {
            Understanding.NumericEntry current = (Understanding.NumericEntry)((Understanding.MapStore)locs.nextElement()).get("location.str");
            list[i] = this.getString(current.intValue());
	    if (Reader.debug > 20)
            	System.out.println(i + " " + list[i] + "(" + current.intValue() + ")");
	    i++;
          }
	  locationList.strs = list;
	}



        // load switch names
        Understanding.MapStore switchNames = (Understanding.MapStore)map.get("map.switches.switch name");

	if (Reader.debug >= 15 && switchNames != null) {
	  switchNames.dump();
	}

	if (switchNames != null) {

	  String[] list = new String[256];

	  Enumeration switches = switchNames.getChildren().elements();
	  int i = 0;
          while (switches.hasMoreElements()) {
	    Understanding.MapStore next = (Understanding.MapStore)switches.nextElement();
	    Understanding.NumericEntry current = (Understanding.NumericEntry)next.get("str");
	    if (current.intValue() > 0) {
              list[i++] = this.getString(current.intValue());
            }
	    else {
	      // A switch without a name string gets a 1-based default: the array index is taken before
	      // i++ and the label after it, so slot 0 reads Switch 1.
	      list[i++] = "Switch " + (i); // numbered from 1
	    }
	  }
	  switchList.strs = list;
	  if (Reader.debug >= 3)
	    System.out.println("Switch names set");
	}
	else {
	  // Without a Switches section all 256 slots get the defaults Switch 1 to Switch 256.
	  String[] list = new String[256];
	  for (int i = 0; i < 256; i++)
	    list[i] = "Switch " + (i+1);
	  switchList.strs = list;
	}

    }


    /**
     * Refuses protected maps, rebuilds the STR payload from the table with prestore, then
     * mapParser writes the whole tree into an empty DataStore whose bytes are returned.
     */
    public byte[] store() {

	if (isProtected())
	    throw new MapProtectedException();

        if (Reader.debug > 3)
            System.err.println("writing...");
        prestore();

        DataStore data_ob = new DataStore(new byte[0]);
        data_ob.setCount(0);
        mapParser.write(data_ob, map);
        return data_ob.getData();
    }


    public void dump() {

	if (Reader.debug > 3)
	    System.err.println("dumping...");

        map.dump();
    } //dump


    /**
     * Any nonzero code counts as protected, including the initial -1 before init.
     */
    public boolean isProtected() {
        return protectionVersion != 0;
    }

    public boolean isLoaded() {
        return map != null;
    }

    /**
     * Checks in this order: an EDIT section gives -2, a SCMToolkit (PROT) section -3, a WAV
     * section of length 0 gives -1, and a GUPS section gives its version. Only a map with none of
     * these gives 0, and the first match wins, so a map with both EDIT and GUPS reports -2.
     */
    public int getProtectionVersion() {
        if (map.get("map.edit") != null)
            return -2;
        if (map.get("map.SCMToolkit") != null)
            return -3;
        NumericEntry me = (NumericEntry)map.get("map.wavs.len");
        if (me != null && me.intValue() == 0)
            return -1;
        me = (NumericEntry)map.get("map.gups.data.version");
        if (me != null)
            return me.intValue();
        return 0;
    }
} //MapUnderstanding
