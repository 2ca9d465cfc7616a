/*
 * Turns one raw log entry into display text for the error log list. The first constructor builds a
 * simple entry from ready-made text. The second takes an error code plus raw numbers and fills
 * timeText, label and details by testing the code's prefix against a fixed chain, where the first
 * match wins and codes that match nothing keep empty details. Numeric payloads are read as float
 * bit patterns, as bit fields, or, for parameter changes, through the activity's parameter lookup.
 * That lookup needs the activity, which the constructor stores before any decoding.
 */
package org.syvolia.heiphossil;

public class ErrorObject {
    public MainActivity activity;
    public int kind; // 1 = error, otherwise fault
    public String errorCode;
    public String label;
    /**
     * Seconds since the Unix epoch; the list adapter multiplies it by 1000 and shows it as a UTC
     * date and time.
     */
    public int timestamp;
    /**
     * Stored after Math.abs, so a negative duration is kept as its magnitude.
     */
    public int seconds;
    public String timeText;
    public String subtitle;
    /**
     * Starts empty, so codes that no branch matches, and entries made by the first constructor,
     * show nothing after the label in the child row.
     */
    public String details = "";
    public int value1;
    public int value2;
    public int parameterHash;
    public int faultCode;

    /**
     * Builds a ready-made entry whose texts are shown as given; it sets no activity and no numeric
     * payload, and label is set to empty.
     */
    public ErrorObject(int kind, String code, String subtitle, String time) {
        this.label = "";
        this.kind = kind;
        this.errorCode = code;
        this.subtitle = subtitle;
        this.timeText = time;
    }

    /**
     * Decodes a logged error: code selects how value1, value2 and parameterHash are read, and it
     * must not be null because every branch calls startsWith on it. kind is set to 1 whatever fc
     * holds.
     */
    public ErrorObject(MainActivity a, int fc, String code, String label, int timestamp, int seconds, int value1, int value2, int parameterHash) {
		this.activity = a;
        this.faultCode = fc;
		this.errorCode = code;
        this.label = label;
        this.timestamp = timestamp;

        // Splits the duration into hours, minutes and seconds; for example, 3725 gives h = 1, m =
        // 2, s = 5.
        int seconds_tmp = Math.abs(seconds);
        this.seconds = seconds_tmp;
        int h = seconds_tmp / 3600;
        seconds_tmp = seconds_tmp % 3600;
        int m = seconds_tmp / 60;
        seconds_tmp = seconds_tmp % 60;
        int s = seconds_tmp;

        if(h < 24) {
            // %2d pads with spaces, which are then turned into zeros: 1, 2, 5 give " 1: 2: 5" and
            // then "01:02:05".
            this.timeText = String.format("%2d:%2d:%2d", h, m, s).replace(" ", "0");
        } else {
            // A duration of 24 hours or more is shown as a dash; for example, 86400 seconds gives
            // h = 24.
            this.timeText = "-";
        }

        this.kind = 1;  // error
        this.value1 = value1;
        this.value2 = value2;
		this.parameterHash = parameterHash;
		
		// Branch order matters because prefixes are tested with startsWith and only the first
		// match runs. The tests use the local code, so renaming errorCode inside a branch does not
		// change which branch is taken.
		if(
				code.startsWith("GRID_UNDERVOLTAGE_UL") // Too low grid voltage
			|| 	code.startsWith("UL_UNDER_")		  // U < Umin
			|| 	code.startsWith("UL_OVER_")			  // U > Umax
		) {		
			// value1 carries the raw IEEE 754 bits of a float; for example, 0x43660000 is printed
			// as "U = 230.0 V".
			this.details = "U = " + Float.intBitsToFloat(value1) + " V";
		} else if(code.startsWith("9V_DIFF")) {
			// Both values are float bit patterns here, shown on two lines.
			this.details =  "Udsp = " + Float.intBitsToFloat(value1) + " V\n" +
							"Upic = " + Float.intBitsToFloat(value2) + " V";
		} else if(code.startsWith("BAT_OVERVOLTAGE")) {
			this.details = "U = " + Float.intBitsToFloat(value1) + " V";
		} else if(code.startsWith("SW_ON_UM")) {
			this.details = "U = " + Float.intBitsToFloat(value1) + " V";
		} else if(code.startsWith("SW_ON_FM")) {
			this.details = "f = " + Float.intBitsToFloat(value1) + " Hz";
		} else if(code.startsWith("CURRENT_UNSTABLE")) {
			this.details = "case " + value1;
		} else if(code.startsWith("BAT_BOOSTER")) {
			// value1 only selects the wording (0 means too low, anything else too high); the
			// voltage itself comes from value2 as float bits.
			if(value1 == 0) {
				this.details = "Battery voltage is too low: Uacc = " + Float.intBitsToFloat(value2) + " V";
			} else {
				this.details = "Battery voltage is too high: Uacc = " + Float.intBitsToFloat(value2) + " V";
			}
		} else if(code.startsWith("PHASE_POS")) {
			this.details = "case " + value1;
		} else if(code.startsWith("PRM_CHANGE")) {
			// For parameter changes the computed duration text is replaced by a dash.
			this.timeText = "-";
			
			// Looks up the changed parameter by its hash through the stored activity; a miss falls
			// through to the hex message below.
			Parameter p = activity.getParameterById(parameterHash);
			if(p != null) {
				String from;
				String to;

                // For type 11 the two values are indices into enumNames; any exception during
                // lookup, such as an index out of range, falls back to the raw numbers.
                if(p.type == 11) {
                    try {
                        from = p.enumNames.get(value1);
                        to = p.enumNames.get(value2);
                    } catch (Exception e) {
                        from = "" + value1;
                        to = "" + value2;
                    }
                } else {
					// A change of this parameter is relabelled, so the group header reads UPDATE
					// BMS instead of the logged code.
					if(p.id.equals("battery.bms_software_version")) {
						this.errorCode = "UPDATE BMS";
					}
                    // Each value is set on the clone and read back through getEdit, so both ends
                    // use the parameter's own text format without calling setValue on p itself.
                    Parameter copy = p.clone();
                    copy.setValue(value1);
                    from = copy.getEdit();
                    copy.setValue(value2);
                    to = copy.getEdit();
                }
				// The result reads like "Title": old --> new.
				this.details = String.format("\"%s\": %s --> %s", p.getTitle(), from, to);
			} else {
				this.details = String.format("Unknown parameter with hash code 0x%X", parameterHash);
			}
		} else if(code.startsWith("BAT_INTERN")) {
			// Bits 27 to 31 of value1 give a 5-bit board number from 0 to 31. It picks the layout:
			// below 0xF a slave, 0xF the UI board, 0x10 the master, and anything above that an
			// unknown error.
			int slave_no = ((value1 >> 27) & 0x1F);
			
			// The module number is value2 without its low byte, shown as "Battery n".
			int module_no = value2 >> 8;
			String battery_label = String.format("Battery %d", (int)(module_no));
			
			// The time is hidden, and the raw value1 is appended in hex to the label.
			this.timeText = "-";
			this.label = this.label + String.format(" (0x%x)", value1);

			if(slave_no < 0xF) {
				// For slaves, bits 6 to 20 hold a 15-bit status and bits 1 to 5 a cell number; for
				// example, value1 0x100084C8 gives slave 2, val 0x213 and cell 4.
				int val = (value1 >> 6) & 0x7FFF; 
				int cell_no = (value1 >> 1) & 0x1F;
				this.details = String.format("%s\nSlave %d", battery_label, slave_no);
				// A cell number of 0x1F, the all-ones value of the 5-bit field, means no cell is
				// named.
				if(cell_no < 0x1F) {
					this.details += ", Cell " + cell_no;
				}
				this.details += String.format(" (0x%x)", val);
				this.details += "\n";
				
				// The low nibble is a severity. Only when it is non-zero and val is at least 0x100
				// is val read as severity plus category; otherwise val is matched whole as a
				// single code.
				int et = val & 0xF;
				
				if(et != 0 && val >= 0x100) {
					// Severities 1 to 5 add a prefix; any other nibble adds none, but the category
					// is still shown.
					switch (et) {
					case 1:
						this.details += "Info: ";
						break;
					case 2:
						this.details += "Warning: ";
						break;
					case 3:
						this.details += "Error Class 1: ";
						break;
					case 4:
						this.details += "Error Class 2: ";
						break;
					case 5:
						this.details += "Error Class 3: ";
						break;
					}

					// Clearing the severity nibble leaves the category; for example, val 0x213
					// gives "Error Class 1: Low cell temperature".
					switch (val & 0xFFFFFFF0) {
					case 0x100:
						this.details += "Cell voltage";
						break;
					case 0x110:
						this.details += "Low cell voltage";
						break;
					case 0x120:
						this.details += "High cell voltage";
						break;
					case 0x200:
						this.details += "Cell temperature";
						break;
					case 0x210:
						this.details += "Low cell temperature";
						break;
					case 0x220:
						this.details += "High cell temperature";
						break;
					case 0x300:
						this.details += "Temperature";
						break;
					case 0x310:
						this.details += "LTC temperature";
						break;
					case 0x320:
						this.details += "LTC thermal shutdown";
						break;
					case 0x400:
						this.details += "Hardware";
						break;
					case 0x410:
						this.details += "LTC voltage measurement";
						break;
					case 0x420:
						this.details += "LTC current measurement";
						break;
					case 0x430:
						this.details += "LTC reference voltage";
						break;
					case 0x440:
						this.details += "LTC multiplexer";
						break;
					case 0x450:
						this.details += "LTC open wire";
						break;
					case 0x460:
						this.details += "LTC balance";
						break;
					case 0x470:
						this.details += "Multiplexer";
						break;
					case 0x500:
						this.details += "Timing";
						break;
					case 0x600:
						this.details += "SPI";
						break;
					case 0x610:
						this.details += "SPI error";
						break;
					case 0x620:
						this.details += "SPI timeout";
						break;
					case 0x700:
						this.details += "Supply voltage";
						break;
					case 0x800:
						this.details += "Internal CAN";
						break;
					default:
						this.details += "Unknown";
						break;
					}
				} else {
					// Here val is compared exactly, so a value that matches no listed code, such
					// as 0x3, shows Unknown.
					switch (val) {
					case 1:
						this.details += "Over Voltage";
						break;
					case 2:
						this.details += "Under Voltage";
						break;
					case 4:
						this.details += "Over Temperature Charge";
						break;
					case 8:
						this.details += "Under Temperature Charge";
						break;
					case 0x10:
						this.details += "Over Temperature Discharge";
						break;
					case 0x20:
						this.details += "Under Temperature Discharge";
						break;
					case 0x40:
						this.details += "Temperature Difference";
						break;
					case 0x80:
						this.details += "Temperature Board";
						break;
					case 0x100:
						this.details += "Slave SPI Error";
						break;
					case 0x200:
						this.details += "LTC Timing Error";
						break;
					case 0x400:
						this.details += "LTC Self Test Error";
						break;
					case 0x800:
						this.details += "CAN Error";
						break;
					default:
						this.details += "Unknown";
						break;
					}
				}
				
			} else if(slave_no == 0xF) { // UI Board
				// UI and master boards take bits 1 to 26 of value1 as the status and have no cell
				// field.
				int val = (value1 & 0x7FFFFFE) >> 1; 
				this.details = String.format("%s\nUI-Board", battery_label);
				this.details += String.format(" (0x%x)", val);
				this.details += "\n";
				
				// Uses the same severity and category split as for slaves, but with UI-board
				// category names.
				int et = val & 0xF;
				
				if(et != 0 && val >= 0x100) {
					switch (et) {
					case 1:
						this.details += "Info: ";
						break;
					case 2:
						this.details += "Warning: ";
						break;
					case 3:
						this.details += "Error Class 1: ";
						break;
					case 4:
						this.details += "Error Class 2: ";
						break;
					case 5:
						this.details += "Error Class 3: ";
						break;
					}

					switch (val & 0xFFFFFFF0) {
					case 0x100:
						this.details += "Overcurrent";
						break;
					case 0x110:
						this.details += "Discharge overcurrent ";
						break;
					case 0x120:
						this.details += "Charge overcurrent";
						break;
					case 0x400:
						this.details += "Current sensor offset";
						break;
					case 0x500:
						this.details += "Error detected";
						break;
					case 0x600:
						this.details += "Slave error detected";
						break;
					case 0x700:
						this.details += "Supply voltage";
						break;
					case 0x800:
						this.details += "Internal CAN";
						break;
					case 0x1100:
						this.details += "Deviation in current measurement";
						break;
					case 0x1200:
						this.details += "Deviation to internal voltage measurement";
						break;
					case 0x1210:
						this.details += "Deviation to external voltage measurement";
						break;
					case 0x1220:
						this.details += "Deviation in voltage measurement";
						break;
					default:
						this.details += "Unknown";
						break;
					}
				} else {
					switch (val) {
					case 1:
						this.details += "CAN Error";
						break;
					case 2:
						this.details += "Over Current";
						break;
					case 4:
						this.details += "Current Measurement Inconsistency";
						break;
					case 8:
						this.details += "Voltage Measurement Inconsistency";
						break;
					case 0x10:
						this.details += "Over Voltage";
						break;
					case 0x20:
						this.details += "Supply Voltage";
						break;
					case 0x40:
						this.details += "Current Offset";
						break;
					case 0x80:
						this.details += "Relays Open";
						break;
					case 0x100:
						this.details += "Over Current Flag";
						break;
					case 0x200:
						this.details += "Master CAN Error Flag";
						break;
					case 0x400:
						this.details += "Slave CAN Error Flag";
						break;
					case 0x800:
						this.details += "Master CAN Timeout";
						break;
					default:
						this.details += "Unknown";
						break;
					}
				}
				
			} else if(slave_no == 0x10) { // Master Board
				// Uses the same bit extraction as the UI board.
				int val = (value1 & 0x7FFFFFE) >> 1; 
				this.details = String.format("%s\nMaster", battery_label);
				this.details += String.format(" (0x%x)", val);
				this.details += "\n";
				
				int et = val & 0xF;
				
				// The master adds an upper bound: statuses of 0x4000 and above are always matched
				// whole, which is how codes such as 0x4001 or 0x8000 reach the second switch.
				if(et != 0 && val >= 0x100 && val < 0x4000) {
					switch (et) {
					case 1:
						this.details += "Info: ";
						break;
					case 2:
						this.details += "Warning: ";
						break;
					case 3:
						this.details += "Error Class 1: ";
						break;
					case 4:
						this.details += "Error Class 2: ";
						break;
					case 5:
						this.details += "Error Class 3: ";
						break;
					}

					switch (val & 0xFFFFFFF0) {
					case 0x0100:
						this.details += "ADC timeout";
						break;
					case 0x0210:
						this.details += "12V supply voltage too low";
						break;
					case 0x0220:
						this.details += "12V supply voltage too high";
						break;
					case 0x0310:
						this.details += "3.3V supply voltage too low";
						break;
					case 0x0320:
						this.details += "3.3V supply voltage too high";
						break;
					case 0x0410:
						this.details += "5V supply voltage too low";
						break;
					case 0x0420:
						this.details += "5V supply voltage too high";
						break;
					case 0x0500:
						this.details += "Wrong DSP";
						break;
					case 0x1100:
						this.details += "High system voltage";
						break;
					case 0x1200:
						this.details += "Too many slaves detected";
						break;
					case 0x1300:
						this.details += "External device not available";
						break;
					case 0x1400:
						this.details += "External device not connected";
						break;
					case 0x1500:
						this.details += "Revision mismatch";
						break;
					case 0x1600:
						this.details += "System Update error";
						break;
					case 0x1700:
						this.details += "Slave hardware version not supported";
						break;
					case 0x1800:
						this.details += "Watchdog reset";
						break;
					case 0x2100:
						this.details += "Negative DC not connected";
						break;
					case 0x2200:
						this.details += "Positive DC not connected";
						break;
					case 0x2300:
						this.details += "Negative relay is stuck close";
						break;
					case 0x2400:
						this.details += "Positive (or precharge) relay is stuck close";
						break;
					case 0x2500:
						this.details += "Negative (or precharge) relay is stuck open";
						break;
					case 0x2600:
						this.details += "Positive relay is stuck open";
						break;
					case 0x2710:
						this.details += "External connection voltage too low";
						break;
					case 0x2720:
						this.details += "External connection voltage too high";
						break;
					case 0x2800:
						this.details += "DC connect timeout";
						break;
					case 0x3100:
						this.details += "External CAN";
						break;
					default:
						this.details += "Unknown";
						break;
					}
				} else {
					switch (val) {
						case 1:
							this.details += "Error VCC 12V";
							break;
						case 2:
							this.details += "Error VCC 3V3";
							break;
						case 4:
							this.details += "Error Umin 1";
							break;
						case 8:
							this.details += "Error Umin 2";
							break;
						case 0x10:
							this.details += "Error Umin 3";
							break;
						case 0x20:
							this.details += "Error Umax 1";
							break;
						case 0x40:
							this.details += "Error Umax 2";
							break;
						case 0x80:
							this.details += "Error Umax System";
							break;
						case 0x100:
							this.details += "Error Voltage Inconsistency";
							break;
						case 0x200:
							this.details += "Error Extern CAN";
							break;
						case 0x201:
							this.details += "Error no device available";
							break;
						case 0x202:
							this.details += "Error DC connection timeout";
							break;
						case 0x400:
							this.details += "Error Flash";
							break;
						case 0x800:
							this.details += "Error Imax Discharge Operation";
							break;
						case 0x1000:
							this.details += "Error Imax Charge Operation";
							break;
						case 0x2000:
							this.details += "Error Umax3";
							break;
						case 0x4000:
							this.details += "Error Inverter connect short circuit";
							break;
						case 0x4001:
							this.details += "Error negative DC probably not connected";
							break;
						case 0x4002:
							this.details += "Error positive DC not connected";
							break;
						case 0x8000:
							this.details += "Error negative relay is stuck close";
							break;
						case 0x8001:
							this.details += "Error positive (or precharge) relay is stuck close";
							break;
						case 0x8002:
							this.details += "Error negative (or precharge) relay is stuck open";
							break;
						case 0x8003:
							this.details += "Error positive relay is stuck open";
							break;
						case 0x8004:
							this.details += "Error relay test timeout";
							break;
						case 0x10000:
							this.details += "Error number of slaves incorrect";
							break;
						default:
							this.details += "Unknown";
							break;
					}
				}
				
			} else {
				// Board numbers 0x11 to 0x1F have no decoder and only name the battery.
				this.details = String.format("%s\nUnknown Error", battery_label);
			}


		} else if(code.startsWith("UPDATE")) {
			this.timeText = "-";
			// Builds two 6-character strings byte by byte, high byte first. The first uses the
			// four bytes of value1 plus the top two bytes of parameterHash; the second uses the
			// four bytes of value2 plus its bottom two bytes. Each byte becomes one char as is.
			this.details =  "" + (char)((value1 >> 24) & 0xFF);
			this.details += (char)((value1 >> 16) & 0xFF);
			this.details += (char)((value1 >> 8) & 0xFF);
			this.details += (char)(value1 & 0xFF);
			this.details += (char)((parameterHash >> 24) & 0xFF);
			this.details += (char)((parameterHash >> 16) & 0xFF);
			this.details += " -> ";
			this.details += (char)((value2 >> 24) & 0xFF);
			this.details += (char)((value2 >> 16) & 0xFF);
			this.details += (char)((value2 >> 8) & 0xFF);
			this.details += (char)(value2 & 0xFF);
			this.details += (char)((parameterHash >> 8) & 0xFF);
			this.details += (char)(parameterHash & 0xFF);
		} else if(code.startsWith("RELAYS_TEST")) {
			this.details = String.format("Original code 0x%X\n", value1);
			// Bit 0x800 marks a timeout, and the test number is the low byte. For example, 0x0203
			// gives "Test 3 in phase 2", and 0x0803 gives "Test 3 timeout".
			if((value1 & 0x800) == 0x800) {
				this.details += String.format("Test %d timeout", value1 & 0xFF);
			} else {
				int phase_no = (value1 >> 8) & 0xFF;
				this.details += String.format("Test %d in phase %d", value1 & 0xFF, phase_no);
			}
		} else if(code.startsWith("POWER_SW")) {
			this.details = String.format("Original code 0x%X\n", value1);
			// The two bits are tested separately, so both lines can appear, or neither if only
			// other bits are set.
			if((value1 & 0x2) == 0x2) {
				this.details += "1.5V error\n";
			} 
			if((value1 & 0x4) == 0x4) {
				this.details += "2.5V error\n";
			} 
		} else if(code.startsWith("CAN_TIMEOUT")) {
			this.details = String.format("Original code 0x%X\n", value1);
		} else if(code.startsWith("TIMING")) {
			this.details = String.format("case %d\n", value1);
		}
    }
}
