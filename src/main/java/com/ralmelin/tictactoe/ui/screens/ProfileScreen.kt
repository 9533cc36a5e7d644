/*
 * Lays out the profile screen and saves each edit at once by launching a setProfile* helper with
 * the container. It does this in a coroutine scope tied to this composition. Apart from the name,
 * every control shows the stored value from profile, not local state. A tap therefore changes the
 * highlighted avatar, switch or chip only after the saved profile comes back as a new
 * ProfileState. The name field keeps its own saveable text, so typing is not held up by the save.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.AvatarBadge
import com.ralmelin.tictactoe.ui.components.NameField
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.SectionLabel
import com.ralmelin.tictactoe.ui.components.SelectChip
import com.ralmelin.tictactoe.ui.components.TopBar
import kotlinx.coroutines.launch

/**
 * Profile: name, avatar and the game settings. Every change is saved at once through the
 * SetProfile* helpers; the profile flow then shows the stored value everywhere.
 */
@Composable
fun ProfileScreen(
    container: AppContainer,
    profile: ProfileState,
    onBack: () -> Unit,
) {
    // Saves launched here are cancelled if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // The field keeps what is typed; the repository stores it trimmed and capped.
    val name = rememberSaveable { mutableStateOf(profile.name) }

    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            TopBar(title = "Profile", onBack = onBack)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                SectionLabel("Name")
                // Each keystroke updates the field and then launches its own save. The
                // MutableState itself is passed, not a copy of its text.
                NameField(name.value, {
                    name.value = it
                    scope.launch { setProfileName(container, name) }
                })
                Spacer(Modifier.height(16.dp))
                SectionLabel("Avatar")
                PanelCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Avatars are laid out in rows of six; for example, 20 avatars give rows
                        // of 6, 6, 6 and 2.
                        Avatars.ALL.chunked(6).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                row.forEach { e ->
                                    AvatarBadge(
                                        emoji = e,
                                        selected = e == profile.avatar,
                                        size = 40.dp,
                                        modifier = Modifier.clip(CircleShape).clickable {
                                            scope.launch { setProfileAvatar(container, e) }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                SectionLabel("Settings")
                PanelCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // Each switch shows the stored setting and launches a save with the new
                        // value; the switch flips when the profile updates.
                        SettingSwitch("Sound", profile.settings.sound) { scope.launch { setProfileSound(container, it) } }
                        SettingSwitch("Haptics", profile.settings.haptics) { scope.launch { setProfileHaptics(container, it) } }
                        SettingSwitch("Reduced motion", profile.settings.reducedMotion) {
                            scope.launch { setProfileReducedMotion(container, it) }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                SectionLabel("Who starts")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per FirstPlayerRule entry, in enum order. The chip equal to the
                    // stored rule is shown as selected.
                    FirstPlayerRule.entries.forEach { rule ->
                        SelectChip(rule.title, profile.settings.firstPlayerRule == rule, {
                            scope.launch { setFirstPlayerRule(container, rule) }
                        })
                    }
                }
                // Bottom space so the last row of chips does not sit against the bottom edge when
                // scrolled to the end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** One labelled on/off row of the settings card. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val theme = LocalGameTheme.current
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = theme.onSurface, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = theme.accent, checkedThumbColor = theme.onAccent)
        )
    }
}
